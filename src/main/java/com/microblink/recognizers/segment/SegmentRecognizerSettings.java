package com.microblink.recognizers.segment;

import android.os.Parcel;

import com.microblink.recognizers.blinkocr.parser.OcrParserSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * A group of settings that have to be defined before OCR scanning is started. Specifies which
 * parsers are employed.
 */

public abstract class SegmentRecognizerSettings extends RecognizerSettings {

    /**
     * Name of the default parser group, which is applied when you add a parser using the
     * addParser method
     */
    public static final String kDefaultParserGroup = "defaultParserGroup";

    /**
     * Parser groups to be used during scanning, mapped by group name.
     */
    private Map<String, Map<String, OcrParserSettings>> parserGroups = new HashMap<String, Map<String, OcrParserSettings>>();

    /**
     * Adds a parser by its name to the default parser group and sets its settings. By default,
     * there are no parsers in the parser groups. It is up to developer to add the parser to
     * recognize the data that it is interested in.
     *
     * @param parserName Parser name.
     * @param ops Parser settings.
     */
    public void addParser(String parserName, OcrParserSettings ops) {
        // Fails before any lookup, so a null settings object never reaches the default group or
        // the native side.
        if (ops == null) {
            throw new NullPointerException("Parser settings cannot be null!");
        }
        addParserToParserGroup(kDefaultParserGroup, parserName, ops);
    }

    /**
     * Adds a parser to a group by its name and sets its settings. By default,
     * there are no parsers in the parser groups. It is up to developer to add the parser to
     * recognize the data that it is interested in.
     *
     * @param parserGroup The name of the parser group.
     * @param parserName Parser name.
     * @param ops Parser settings.
     */
    public void addParserToParserGroup(String parserGroup, String parserName, OcrParserSettings ops) {
        if (ops == null) {
            throw new NullPointerException("Parser settings cannot be null!");
        }
        // Groups are created on first use. Re-adding an existing parser name to a group replaces
        // its settings.
        Map<String, OcrParserSettings> group = parserGroups.get(parserGroup);
        if (group == null) {
            group = new HashMap<String, OcrParserSettings>();
            parserGroups.put(parserGroup, group);
        }
        group.put(parserName, ops);
        // The Java map must mirror the native context because writeToParcel serializes only the
        // Java map. Every change here is paired with the matching native call.
        nativeAddParserToParserGroup(nativeHandle, parserGroup, parserName, ops.getNativeContext());
    }

    /**
     * Removes parser settings by its name from default parser group.
     *
     * @param parserName Parser name.
     */
    public void removeParser(String parserName) {
        removeParserFromParserGroup(kDefaultParserGroup, parserName);
    }

    /**
     * Removes parser group and all belonging parser settings by group's name.
     *
     * @param parserGroup Parser group name.
     */
    public void removeAllParsersFromGroup(String parserGroup) {
        parserGroups.remove(parserGroup);
        nativeRemoveAllParsersFromGroup(nativeHandle, parserGroup);
    }

    /**
     * Removes all parsers and their belonging settings. By default there are no parsers
     * configured. It is up to developer to configure the parsers according to the
     * information needs.
     */
    public void removeAllParsers() {
        parserGroups.clear();
        nativeRemoveAllParsers(nativeHandle);
    }

    /**
     * Removes parser settings by its name from the specified parser group.
     *
     * @param parserGroup Parser group name
     * @param parserName Parser name
     */
    public void removeParserFromParserGroup(String parserGroup, String parserName) {
        // An unknown group is ignored on the Java side, but the native removal is still issued.
        Map<String, OcrParserSettings> group = parserGroups.get(parserGroup);
        if (group != null) {
            group.remove(parserName);
        }
        nativeRemoveParserFromParserGroup(nativeHandle, parserGroup, parserName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout is: group count, then for each group its name, its parser count and
        // name/settings pairs. initFromParcel must read in exactly this order.
        dest.writeInt(parserGroups.size());
        for (String parserGroup : parserGroups.keySet()) {
            Map<String, OcrParserSettings> group = parserGroups.get(parserGroup);
            dest.writeString(parserGroup);
            dest.writeInt(group.size());
            for (String parserName : group.keySet()) {
                dest.writeString(parserName);
                dest.writeParcelable(group.get(parserName), 0);
            }
        }
    }

    /**
     * Rebuilds the map and re-registers each parser natively, so nativeHandle must already exist
     * when this runs.
     */
    protected void initFromParcel(Parcel source) {
        int parserGroupNum = source.readInt();
        for (int i = 0; i < parserGroupNum; ++i) {
            String parserGroup = source.readString();
            int parserNum = source.readInt();
            Map<String, OcrParserSettings> group = new HashMap<String, OcrParserSettings>();
            for (int j = 0; j < parserNum; ++j) {
                String parserName = source.readString();
                OcrParserSettings ops = source.readParcelable(
                        OcrParserSettings.class.getClassLoader());
                group.put(parserName, ops);
                // Without this call the restored object would hold the parsers in Java only and
                // scanning would not use them.
                nativeAddParserToParserGroup(nativeHandle, parserGroup, parserName, ops
                        .getNativeContext());
            }
            parserGroups.put(parserGroup, group);
        }
    }
    private static native void nativeAddParserToParserGroup(long nativeContext, String parserGroup,
                                                           String parserName, long fieldsSettingNativeContext);

    private static native void nativeRemoveAllParsers(long nativeContext);

    private static native void nativeRemoveAllParsersFromGroup(long nativeContext, String parserGroup);

    private static native void nativeRemoveParserFromParserGroup(long nativeContext, String parserGroup, String parserName);

}
