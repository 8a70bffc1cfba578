package com.fenranex.aconyx.mcf.helper;

import android.content.Context;

import com.fenranex.aconyx.mc.MobileCare;

/**
 * Gives the mcf layer the application context.
 */
public class MCF {

    public static Context getContext() {
        return MobileCare.app != null ? MobileCare.app.getApplicationContext() : null;
    }
}
