/*
 * Builds a non-cancelable dialog whose three buttons each call MCUtil.performClickVibrate and then
 * forward the tap to a listener the caller has set, or dismiss the dialog when none is set. The
 * name and the listeners may be set before or after the dialog is created: setName also updates
 * the view once it exists, and the click handler reads the listener fields at tap time.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;

/**
 * Shown on the call screen when a second call comes in: the caller's name with decline,
 * hold-and-answer and end-and-answer buttons. The caller's listeners handle each choice.
 */
public class IncomingCallDialog extends Dialog {

	private CharSequence mName;
	private TextView mNameView;
	private View.OnClickListener mDeclineListener;
	private View.OnClickListener mHoldAndAnswerListener;
	private View.OnClickListener mEndAndAnswerListener;

	public IncomingCallDialog(Context context) {
		super(context);
		// Back and outside taps cannot close the dialog, so it ends only through a button handler
		// or the caller.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.incoming_call_dialog);
		mNameView = (TextView) findViewById(R.id.incoming_call_name);
		mNameView.setText(mName);
		bind(R.id.incoming_call_decline, mDeclineListener);
		bind(R.id.incoming_call_hold_answer, mHoldAndAnswerListener);
		bind(R.id.incoming_call_end_answer, mEndAndAnswerListener);
	}

	private void bind(final int id, final View.OnClickListener listener) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				// Reads this button's field at tap time, so a listener set after onCreate still
				// applies; the listener captured at bind time is used only for an unknown id.
				View.OnClickListener current = id == R.id.incoming_call_decline ? mDeclineListener
						: id == R.id.incoming_call_hold_answer ? mHoldAndAnswerListener
						: id == R.id.incoming_call_end_answer ? mEndAndAnswerListener : listener;
				if (current != null) {
					current.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}

	public void setName(CharSequence name) {
		mName = name;
		// The view is null before onCreate, which then applies the stored name itself.
		if (mNameView != null) {
			mNameView.setText(name);
		}
	}

	public void setOnDeclineListener(View.OnClickListener listener) {
		mDeclineListener = listener;
	}

	public void setOnHoldAndAnswerListener(View.OnClickListener listener) {
		mHoldAndAnswerListener = listener;
	}

	public void setOnEndAndAnswerListener(View.OnClickListener listener) {
		mEndAndAnswerListener = listener;
	}
}
