/*
 * String array adapter whose rows are all shown as disabled, with their text size set for tablet
 * or phone screens.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;

import java.util.List;

public class WeekdayArrayAdapter extends ArrayAdapter<String> {
	public WeekdayArrayAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Together with isEnabled, this makes every row non-clickable and non-selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// The cast requires the row layout's root view to be a TextView.
		TextView tv = (TextView) view;
		// 18sp on tablets and 14sp otherwise. The size is applied on every call because recycled
		// views come back through here.
		if (MobileCare.sIsTablet) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		return view;
	}
}
