package com.fenranex.aconyx.mc.custom.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;

/**
 * A small label ("chip") built from a layout: a text, an optional icon in front of it and an
 * optional remove icon after it. Tapping the remove icon tells the {@link OnContactRemoveListener}
 * with this view, whose label value or tag tells the caller which entry to drop.
 */
public class ContactLabelView extends LinearLayout {

	private final View mLabelContainer;
	private final TextView mLabelText;
	private final ImageView mLabelIcon;
	private final ImageView mRemoveIcon;
	private String mLabelValue;
	private OnContactRemoveListener mOnContactRemoveListener;

	/**
	 * @param layoutResId a layout holding contact_label_container, contact_label_text and,
	 *                    where the label shows them, contact_label_icon and contact_label_remove.
	 */
	public ContactLabelView(Context context, int layoutResId) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResId, this, true);
		mLabelContainer = findViewById(R.id.contact_label_container);
		mLabelText = (TextView) findViewById(R.id.contact_label_text);
		mLabelIcon = (ImageView) findViewById(R.id.contact_label_icon);
		mRemoveIcon = (ImageView) findViewById(R.id.contact_label_remove);
		if (mRemoveIcon != null) {
			mRemoveIcon.setVisibility(View.GONE);
			mRemoveIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnContactRemoveListener != null) {
						mOnContactRemoveListener.onLabelRemove(ContactLabelView.this);
					}
				}
			});
		}
		if (mLabelIcon != null) {
			mLabelIcon.setVisibility(View.GONE);
		}
	}

	public void setLabelText(String text) {
		mLabelText.setText(text);
	}

	public void setLabelTextColor(int color) {
		mLabelText.setTextColor(color);
	}

	public void setLabelBackgroundResource(int resId) {
		mLabelContainer.setBackgroundResource(resId);
	}

	/**
	 * Shows the remove icon with the given image; a label without one cannot be removed.
	 */
	public void setRemoveIconResource(int resId) {
		if (mRemoveIcon != null) {
			mRemoveIcon.setImageResource(resId);
			mRemoveIcon.setVisibility(View.VISIBLE);
		}
	}

	public ImageView getLabelIcon() {
		return mLabelIcon;
	}

	public void setLabelIconVisibility(int visibility) {
		if (mLabelIcon != null) {
			mLabelIcon.setVisibility(visibility);
		}
	}

	public void setLabelValue(String labelValue) {
		mLabelValue = labelValue;
	}

	public String getLabelValue() {
		return mLabelValue;
	}

	public void setOnContactRemoveListener(OnContactRemoveListener listener) {
		mOnContactRemoveListener = listener;
	}
}
