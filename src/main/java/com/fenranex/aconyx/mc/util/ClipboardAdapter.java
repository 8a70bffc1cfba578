package com.fenranex.aconyx.mc.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class ClipboardAdapter {

    private static final String TAG = "ClipboardAdapter";
    private Context context;

    /**
     * Only reachable through InstanceHolder, so one shared instance exists.
     */
    private ClipboardAdapter() {

    }

    public ClipboardAdapter getInstance(Context context) {
        // The context is stored on the shared instance, so the last one given is used by every
        // caller.
        this.context = context;
        return InstanceHolder.instance;
    }

    public void copyDataToClipBoard(CharSequence mCharSequence, CharSequence data) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is the clip's user-visible label, not its content.
        ClipData clip = ClipData.newPlainText(mCharSequence, data);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns null when the clipboard is empty or its first item has neither text nor a URI. Only
     * the first item is read.
     */
    public String getDataFromClipBoard() {

        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);

// Gets the clipboard data from the clipboard
        ClipData clip = clipboard.getPrimaryClip();
        String pasteData = null;

        if (clip != null) {

// Gets the first item from the clipboard data
            ClipData.Item item = clip.getItemAt(0);

// Tries to get the item's contents as a CharSequence
            CharSequence text = item.getText();

// If the CharSequence is not null, returns it as a String
            if (text != null) {
                pasteData = text.toString();

                // Otherwise falls back to the item's Uri
            } else {
                Uri pasteUri = item.getUri();

                // If the Uri is not null, returns its encoded path
                if (pasteUri != null) {

                        // Only the encoded path is returned; the URI's scheme and authority are
                        // dropped.
                        pasteData = pasteUri.getEncodedPath().toString();

                } else {
                    LogAdapter.debug(TAG, "Clipboard contains an invalid data type");
                }
            }
        }
        return pasteData;
    }

    /**
     * Created once, on first access, by class initialization.
     */
    private static class InstanceHolder {
        private static final ClipboardAdapter instance = new ClipboardAdapter();
    }

}
