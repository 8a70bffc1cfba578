/*
 * Shows a title-less progress dialog whose message, given as text or as a string resource, is kept
 * from construction and put into the layout's message view when the dialog is created.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;

/**
 * A dialog with a spinning progress indicator and a message, shown while a task runs.
 */
public class MCCustomProgressDialog extends Dialog {

    private final CharSequence mMessage;

    public MCCustomProgressDialog(Context context, boolean cancelable, CharSequence message) {
        super(context);
        mMessage = message;
        setCancelable(cancelable);
        // Outside touches never dismiss it; the back key cancels it only when cancelable is true.
        setCanceledOnTouchOutside(false);
    }

    public MCCustomProgressDialog(Context context, boolean cancelable, int messageId) {
        this(context, cancelable, context.getText(messageId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, because window features
        // cannot be changed once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mc_custom_progress_dialog);
        ((TextView) findViewById(R.id.mc_progress_message)).setText(mMessage);
    }
}
