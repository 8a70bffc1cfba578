/*
 * Turns a list of Address entries into rows of the anydoc row layout. getView reuses a recycled
 * row when the list view offers one and caches the row's three views in a holder stored as the
 * row's tag. bindView then fills them from the entry. Loading the photo is handed to the
 * phone-book controller singleton, along with the activity, the entry's book type, its photo URI
 * and the formatted name.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.MCStaticClasses.PhoneBookContactHolder;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.addressbook.Address;

import java.util.ArrayList;

/**
 * Rows of phone-book (device or SIM) contacts: photo or text avatar, name and the number with its
 * type. An entry with no number, such as the "no user found" row, shows its name only.
 */
public class MCAnyDocAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<Address> mData;
	private final LayoutInflater inflater;

	public MCAnyDocAdapter(Activity activity, ArrayList<Address> data) {
		mActivity = activity;
		mData = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view never asks getItem or getView for a
		// position.
		if (mData != null) {
			return mData.size();
		}
		return 0;
	}

	@Override
	public Address getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.anydoc_list_row, null);

		// The tag is null only on a freshly inflated row; a recycled row keeps its holder, so the
		// findViewById lookups run once per row view.
		PhoneBookContactHolder holder = (PhoneBookContactHolder) vi.getTag();
		if (holder == null) {
			holder = new PhoneBookContactHolder();
			holder.contactPic = (ImageView) vi.findViewById(R.id.anydoc_contact_pic);
			holder.contactName = (TextView) vi.findViewById(R.id.anydoc_contact_name);
			holder.contactNumber = (TextView) vi.findViewById(R.id.anydoc_contact_number);
			vi.setTag(holder);
		}
		bindView(holder, mData.get(position));
		return vi;
	}

	private void bindView(PhoneBookContactHolder holder, Address contact) {
		String name = MCUtil.formatName(contact.getTitle(), contact.getFirstName(),
				contact.getLastName());
		holder.contactName.setText(name);

		String number = contact.getPhoneNumber();
		// A null number or one that is only whitespace (for example "   ", which trims to length
		// 0) hides the number and keeps the picture's space as INVISIBLE. It also returns before
		// the photo load, so such a row shows its name only.
		if (number == null || number.trim().length() == 0) {
			holder.contactNumber.setVisibility(View.GONE);
			holder.contactPic.setVisibility(View.INVISIBLE);
			return;
		}
		String numberType = contact.getPhoneNumberType();
		// The type, when present, is put before the number with a space: type "Mobile" and number
		// "555" give "Mobile 555". A null type shows the number alone.
		holder.contactNumber.setText(numberType != null ? numberType + " " + number : number);
		// Visibility is set back to VISIBLE because a recycled row may have been hidden by an
		// earlier entry with a blank number.
		holder.contactNumber.setVisibility(View.VISIBLE);
		holder.contactPic.setVisibility(View.VISIBLE);
		MCPBController.getInstance().loadContactPhoto(mActivity, contact.getPhnBookType(),
				contact.getPhoneContactPhotoUri(), holder.contactPic, name);
	}
}
