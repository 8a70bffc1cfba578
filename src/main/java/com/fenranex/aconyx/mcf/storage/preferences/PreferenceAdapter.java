/*
 * Gives one shared handle to the app's private preferences file and creates it on first request.
 * getInstance is synchronized, so concurrent first calls build only one instance. The application
 * context is taken, so the stored handle does not keep a caller's activity alive.
 */
package com.fenranex.aconyx.mcf.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's general SharedPreferences file (user, settings and screen choices).
 */
public class PreferenceAdapter {

    private static final String PREFERENCE_NAME = "FenranexMC.Preferences";

    private static PreferenceAdapter sInstance;
    private final SharedPreferences mPreferences;

    private PreferenceAdapter(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferenceAdapter(context);
        }
        return sInstance;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public SharedPreferences.Editor getPreferenceEditor() {
        // Each call returns a new editor, and its changes take effect only after the caller
        // commits or applies it.
        return mPreferences.edit();
    }
}
