// Stand-in for the Pushy push SDK (me.pushy.sdk): a registration id per device kept in the app's preferences; no connection is made.
package me.pushy.sdk;

import android.content.Context;

import java.util.UUID;

public class Pushy {

    private static final String PREFERENCES = "me.pushy.sdk";
    private static final String PROPERTY_TOKEN = "pushyToken";

    public static String register(Context context) throws Exception {
        String token = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_TOKEN, null);
        if (token == null) {
            token = "pushy-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_TOKEN, token).apply();
        }
        return token;
    }

    public static void listen(Context context) {
    }

    public static void toggleDirectConnectivity(boolean value, Context context) {
    }
}
