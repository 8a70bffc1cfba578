/*
 * Keeps one lazily created instance and copies text to the system clipboard through the
 * application context.
 */
package com.fenranex.aconyx.mc.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.fenranex.aconyx.mc.MobileCare;

/**
 * Puts copied message text on the system clipboard.
 */
public class MCClipboardController {

    private static MCClipboardController sInstance;

    private MCClipboardController() {
    }

    /**
     * Synchronized, so two first calls on different threads still share one instance.
     */
    public static synchronized MCClipboardController getInstance() {
        if (sInstance == null) {
            sInstance = new MCClipboardController();
        }
        return sInstance;
    }

    /** The label is the clip's description, not its content. */
    public void copyDataToClipBoard(String label, String data) {
        ClipboardManager clipboard = (ClipboardManager) MobileCare.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is skipped and the caller is not told.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, data));
        }
    }
}
