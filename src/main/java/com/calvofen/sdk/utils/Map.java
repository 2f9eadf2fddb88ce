/*
 * Small collection helpers. They map a list, set or array through a callback, filter into a list,
 * find the first match, apply a callback to each item while catching its exceptions, and test
 * whether a string is in an array, with or without case. Results go into a new ArrayList rather
 * than into the input.
 */
package com.calvofen.sdk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Map {
    public static <ORIGINAL, OUT> List<OUT> map(List<ORIGINAL> list, MapCallback<ORIGINAL, OUT> cb) {
        List<OUT> output = new ArrayList<>();
        for (ORIGINAL original : list) {
            OUT object = cb.apply(original);
            output.add(object);
        }

        return output;
    }

    /**
     * Output order follows the set's iteration order.
     */
    public static <ORIGINAL, OUT> List<OUT> map(Set<ORIGINAL> list, MapCallback<ORIGINAL, OUT> cb) {
        List<OUT> output = new ArrayList<>();
        for (ORIGINAL original : list) {
            OUT object = cb.apply(original);
            output.add(object);
        }

        return output;
    }

    public static <ORIGINAL, OUT> List<OUT> map(ORIGINAL[] list, MapCallback<ORIGINAL, OUT> cb) {
        List<OUT> output = new ArrayList<>();
        for (ORIGINAL original : list) {
            OUT object = cb.apply(original);
            output.add(object);
        }

        return output;
    }

    public static <ORIGINAL> List<ORIGINAL> filter(ORIGINAL[] list, MapFilter<ORIGINAL> cb) {
        List<ORIGINAL> output = new ArrayList<>();
        for (ORIGINAL original : list) {
            if (cb.apply(original)) {
                output.add(original);
            }
        }

        return output;
    }

    public static <ORIGINAL> List<ORIGINAL> filter(List<ORIGINAL> list, MapFilter<ORIGINAL> cb) {
        List<ORIGINAL> output = new ArrayList<>();
        for (ORIGINAL original : list) {
            if (cb.apply(original)) {
                output.add(original);
            }
        }

        return output;
    }


    /**
     * Returns the first element the callback accepts, or null when none does, so a matching null
     * element looks the same as no match.
     */
    public static <ORIGINAL> ORIGINAL find(List<ORIGINAL> list, MapFilter<ORIGINAL> cb) {
        for (ORIGINAL original : list) {
            if (cb.apply(original)) {
                return original;
            }
        }

        return null;
    }

    /**
     * An exception from one element is printed and the loop continues, so every element is
     * visited.
     */
    public static <ORIGINAL> void safeApply(List<ORIGINAL> list, Callback<ORIGINAL> cb) {
        for (ORIGINAL original : list) {
            try {
                cb.apply(original);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null id matches a null entry and comparison is case-sensitive; for example, isIn(null,
     * {"a", null}) is true and isIn("A", {"a"}) is false.
     */
    public static boolean isIn(String id, String[] list) {
        for (String string : list) {
            if (null == string && null == id) return true;

            if (null != string && string.equals(id)) return true;
        }

        return false;
    }

    /**
     * Same as isIn but ignoring case, so "ABC" matches "abc".
     */
    public static boolean isInInsensitive(String id, String[] list) {
        for (String string : list) {
            if (null == string && null == id) return true;

            if (null != string && string.equalsIgnoreCase(id)) return true;
        }

        return false;
    }

}
