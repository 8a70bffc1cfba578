/*
 * Holds, per user id, the time in milliseconds of the last request in one static map shared by all
 * callers.
 */
package com.fenranex.aconyx.mc.util;

import java.util.HashMap;

public class FcmCache {
    private static final String TAG = "FcmCache";
    private static HashMap<String, Long> addressCache = new HashMap<>();

    public static HashMap<String, Long> get() {
        return addressCache;
    }

    public static void add(String userId) {
        addressCache.put(userId, System.currentTimeMillis());
    }

    public static void remove(String userId) {
        addressCache.remove(userId);
    }

    public static void update(String userId){
        // Removing then adding resets the entry's timestamp to now.
        remove(userId);
        add(userId);
    }
}
