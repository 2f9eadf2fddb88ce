/*
 * Holds one user's local WebRTC statistics as a JSON array and parses its entries into typed stats
 * objects. addStatFromGlobalJson stores the raw array and keeps a generic map form of it. It also
 * appends each parsed entry whose type passes an optional filter, and getStatsForClass reads those
 * entries back by class. The static filter methods apply the same type filter to a raw JSON string
 * without building objects.
 */
package com.calvofen.stats;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.android.media.utils.MediaStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStats extends AbstractStats<JSONArray> {
    private static final String TAG = LocalStats.class.getSimpleName();

    /**
     * Grows across calls to addStatFromGlobalJson and is emptied only by clear.
     */
    private List<AbstractStats<JSONObject>> stats = new ArrayList<>();
    private List<HashMap<String, Object>> jsonResult;

    public String userId;

    private LocalStats() {

    }

    public LocalStats(MediaStats media) {
        this();
        this.userId = media.userId;
        // The MediaStats string form becomes the raw JSON, which toJson later parses as an array.
        setRawJson(media.toString());
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String getType() {
        return "local-stats";
    }

    @Override
    public JSONArray toJson() {
        try {
            // Any parse failure, including raw JSON that is an object, yields an empty array
            // instead of an exception.
            return new JSONArray(getRawJson());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public <STATS> List<STATS> getStatsForClass(Class<STATS> clazz) {
        List<STATS> stat = new ArrayList<>();
        for (AbstractStats<JSONObject> elt : stats) {
            // Matches subclasses too, so asking for AbstractStats.class returns every stored
            // entry.
            if (clazz.isAssignableFrom(elt.getClass()))
                stat.add((STATS) elt);
        }
        return stat;
    }

    private static boolean isValid(List<String> filter, String type) {
        // A null or empty filter accepts every type; otherwise the type must equal a non-null
        // entry, e.g. ["codec"] accepts "codec" and rejects "track".
        if (null == filter || 0 == filter.size())
            return true;
        for (String possible : filter) {
            if (possible != null)
                if (possible.equals(type))
                    return true;
        }
        return false;
    }

    public void clear() {
        // The raw JSON is not reset, so getRawJson and toJson still reflect the last input.
        jsonResult = null;
        stats.clear();
    }

    public static String filterStats(String received, List<String> filter) {
        return filterStatsArray(received, filter).toString();
    }

    public static JSONArray filterStatsArray(String received, List<String> filter) {
        JSONArray array = new JSONArray();

        try {
            // If parsing fails here or at any element, the loop stops and the entries accepted so
            // far are returned.
            JSONArray stats = new JSONArray(received);

            for (int i = 0; i < stats.length(); ++i) {
                JSONObject obj = stats.getJSONObject(i);

                String type = null;
                // Entries without a "type" key are dropped even when no filter is given.
                if (null != obj && obj.has("type")) {
                    type = obj.getString("type");
                }

                if (null != type && isValid(filter, type)) {
                    array.put(obj);
                }
            }
        } catch (JSONException exception) {
            //nop because should not occur
        }

        return array;
    }

    public void addStatFromGlobalJson(String result, List<String> filter) {
        // Raw JSON is replaced, while parsed entries are appended to those already stored.
        setRawJson(result);

        try {
            // On a Jackson read failure the previous map form is kept.
            jsonResult = new ObjectMapper().readValue(result, ArrayList.class);
        } catch (IOException e) {
        }

        {
            try {
                JSONArray array = toJson();

                if (null != array)
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        AbstractStats<JSONObject> element = StatsBuilderFactory.parseObject(object);

                        // Null results from the factory are skipped; a non-object element makes
                        // getJSONObject throw, ending the loop with earlier entries kept.
                        if (null != element && isValid(filter, element.getType()))
                            stats.add(element);
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addStatFromGlobalJson(String result) {
        // A null filter keeps every parsed entry.
        addStatFromGlobalJson(result, null);
    }
}
