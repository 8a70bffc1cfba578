/*
 * Builds a dialog from the mc_custom_dialog layout whose title, message and type are fixed at
 * construction, while button texts and listeners can be set later. onCreate hides a null or empty
 * title, shows the progress bar only for the progress type and the cancel button only for the
 * confirm type, so any other type value looks like the information type. The text setters store
 * the value and also update the button once the window's view exists, so they work before or after
 * show. Listeners are read when a button is tapped.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;

/**
 * The app's alert dialog with a title, a message and its buttons, by type:
 * 1001 one button (information), 2002 a running progress bar with one button (e.g. cancel a
 * download), 3003 two buttons (confirm and cancel). A button with no listener dismisses the dialog.
 */
public class MCCustomDialog extends Dialog {

    public static final int TYPE_INFO = 1001;
    public static final int TYPE_PROGRESS = 2002;
    public static final int TYPE_CONFIRM = 3003;

    private final int mType;
    private final CharSequence mTitle;
    private final CharSequence mMessage;
    private CharSequence mConfirmationText;
    private CharSequence mCancelText;
    private View.OnClickListener mConfirmationListener;
    private View.OnClickListener mCancelListener;

    public MCCustomDialog(Context context, int type, boolean cancelable, CharSequence title, CharSequence message) {
        super(context);
        mType = type;
        mTitle = title;
        mMessage = message;
        // With cancelable false, back and outside taps leave the dialog open.
        setCancelable(cancelable);
    }

    public MCCustomDialog(Context context, int type, boolean cancelable, int titleId, int messageId) {
        // Resource texts are resolved here with the given context, not later when the dialog is
        // shown.
        this(context, type, cancelable, context.getText(titleId), context.getText(messageId));
    }

    public MCCustomDialog(Context context, int type, boolean cancelable, int titleId, CharSequence message) {
        this(context, type, cancelable, context.getText(titleId), message);
    }

    public MCCustomDialog(Context context, int type, boolean cancelable, CharSequence message) {
        // A null title makes onCreate hide the title view.
        this(context, type, cancelable, null, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mc_custom_dialog);

        TextView title = (TextView) findViewById(R.id.mc_dialog_title);
        // Hides the title for both null and empty text, e.g. for a message-only dialog built with
        // the four-argument constructor.
        if (mTitle == null || mTitle.length() == 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(mTitle);
        }
        ((TextView) findViewById(R.id.mc_dialog_message)).setText(mMessage);
        ((ProgressBar) findViewById(R.id.mc_dialog_progress))
                .setVisibility(mType == TYPE_PROGRESS ? View.VISIBLE : View.GONE);

        Button confirm = (Button) findViewById(R.id.mc_dialog_confirm);
        Button cancel = (Button) findViewById(R.id.mc_dialog_cancel);
        // A null text keeps the layout's default button label.
        if (mConfirmationText != null) {
            confirm.setText(mConfirmationText);
        }
        if (mCancelText != null) {
            cancel.setText(mCancelText);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener set by the caller takes over closing: it must call dismiss itself if
                // the dialog should close.
                if (mConfirmationListener != null) {
                    mConfirmationListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        // Cancel is wired for every type but shown only for the confirm type (3003); info and
        // progress dialogs show the confirm button alone.
        cancel.setVisibility(mType == TYPE_CONFIRM ? View.VISIBLE : View.GONE);
    }

    public void setConfirmationText(int textId) {
        setConfirmationText(getContext().getText(textId));
    }

    public void setConfirmationText(CharSequence text) {
        mConfirmationText = text;
        // peekDecorView stays null until the dialog's window view exists; in that case only the
        // field is stored and onCreate applies it.
        Button confirm = getWindow().peekDecorView() != null
                ? (Button) findViewById(R.id.mc_dialog_confirm) : null;
        if (confirm != null) {
            confirm.setText(text);
        }
    }

    public void setCancelText(int textId) {
        setCancelText(getContext().getText(textId));
    }

    public void setCancelText(CharSequence text) {
        mCancelText = text;
        // Same deferral as setConfirmationText: stored now and applied in onCreate if the view
        // does not exist yet.
        Button cancel = getWindow().peekDecorView() != null
                ? (Button) findViewById(R.id.mc_dialog_cancel) : null;
        if (cancel != null) {
            cancel.setText(text);
        }
    }

    public void setOnConfirmationListener(View.OnClickListener listener) {
        mConfirmationListener = listener;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        // Unlike Dialog's own cancel listener, this overload receives the cancel button's click,
        // not a back-press cancellation.
        mCancelListener = listener;
    }
}
