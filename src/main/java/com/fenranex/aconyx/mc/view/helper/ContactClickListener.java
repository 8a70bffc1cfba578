/*
 * Turns a tap on a contact row into an action, chosen by the tapped Address's type and the view's
 * contact type fixed at construction. Depending on that pair it calls the contact-selected
 * callback, calls the invitee callback, or sends a local broadcast with the contact's details and
 * finishes the activity. Pairs that match no branch do nothing.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;

import java.util.ArrayList;

public class ContactClickListener implements AdapterView.OnItemClickListener {

	/**
	 * Rows are looked up by position, so this list must hold the same entries, in the same order,
	 * as the adapter the list view shows.
	 */
	private final ArrayList<Address> contactList;
	private final int mContactType;
	private final Activity mActivity;
	private final ContactListFragment.OnContactSelectedListener contactSelCallback;
	/**
	 * Used only when the contact type is 10.
	 */
	private ContactListFragment.OnInviteeSelectedListener inviteeCallback;

	public ContactClickListener(ArrayList<Address> contactList, int contactType, Activity activity,
			ContactListFragment.OnContactSelectedListener clickCallback,
			ContactListFragment.OnInviteeSelectedListener inviteCallback) {
		this.contactList = contactList;
		this.mContactType = contactType;
		this.mActivity = activity;
		this.contactSelCallback = clickCallback;
		this.inviteeCallback = inviteCallback;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int rowPosition, long arg3) {
		// A position outside the list throws IndexOutOfBoundsException.
		Address address = contactList.get(rowPosition);

		// Phone book entries (address type 6) go to the selection callback here for every contact
		// type except 2, 7 and 10, which handle them in their own branches. The callback then gets
		// a null Address and only the id, name and phone fields.
		if ((address.getAddressType() == 6) && (mContactType != 2) && (mContactType != 7)
				&& (mContactType != 10)) {
			/* if contact is phone book and view type is not messaging/call */
			String recipientName = MCUtil.formatName(address.getTitle(), address.getFirstName(),
					address.getLastName());
			// For an enum, compareTo returns 0 only for the same constant, so the boolean passed
			// to the callback is true for SIM entries and false for all others.
			if (address.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {
				/*
				 * if contact is phone book type SIM then return it to device search
				 */
				if (contactSelCallback != null)
					contactSelCallback.onContactSelected(null, address.getUserId(),recipientName, true,
							address.getPhoneNumber(), address.getPhoneNumberType());
			} else {
				/* if contact is phone book type Device then return it to device search */
				if (contactSelCallback != null)
					contactSelCallback.onContactSelected(null, address.getUserId(),recipientName, false,
							address.getPhoneNumber(), address.getPhoneNumberType());
			}
		} else if ((mContactType == 0)
				&& !(address.getLastName().contains(mActivity.getString(R.string.no_user_found)))) {
			/* if contact is type is search */
			if (contactSelCallback != null)
				contactSelCallback.onContactSelected(address, null, "", true, null, null);
		} else if (mContactType == 2) {
			// Rows whose last name contains the no_user_found text are placeholder results and are
			// ignored. The same check guards types 0, 8 and 10.
			if (!(address.getLastName().contains(mActivity.getString(R.string.no_user_found)))) {
				// A phone book entry under type 2 skips the first branch but is dropped here, so
				// nothing happens for it.
				if (address.getAddressType() != 6) {
					// The broadcast goes through LocalBroadcastManager, so only receivers
					// registered in this process for this action get it. The activity finishes
					// right after sending.
					Intent msgIntent = new Intent("contact_name_from_list");
					msgIntent.putExtra("recipient_id", address.getUserId());
					msgIntent.putExtra("contact_title", address.getTitle());
					msgIntent.putExtra("contact_fname", address.getFirstName());
					msgIntent.putExtra("contact_lname", address.getLastName());
					msgIntent.putExtra("user_away_status", MCUtil.getUserAwayStatus(address.getMCStatus()));
					msgIntent.putExtra("user_sip_status", address.getSipStatus());
					msgIntent.putExtra("contact_type", mContactType);
					LocalBroadcastManager.getInstance(mActivity).sendBroadcast(msgIntent);
					mActivity.finish();
				}
			}
		} else if(mContactType == 7) { //Call
			Intent msgIntent = new Intent("call_contact_name_from_list");
			// Unlike types 2 and 8, type 7 accepts phone book entries. For those the phone number
			// is sent as the recipient id instead of the user id.
			if (address.getAddressType() == 6) {
				msgIntent.putExtra("recipient_id", address.getPhoneNumber());
			} else {
				msgIntent.putExtra("recipient_id", address.getUserId());
			}
			msgIntent.putExtra("contact_title", address.getTitle());
			msgIntent.putExtra("contact_fname", address.getFirstName());
			msgIntent.putExtra("contact_lname", address.getLastName());
			msgIntent.putExtra("user_away_status", MCUtil.getUserAwayStatus(address.getMCStatus()));
			msgIntent.putExtra("user_sip_status", address.getSipStatus());
			LocalBroadcastManager.getInstance(mActivity).sendBroadcast(msgIntent);
			msgIntent.putExtra("contact_type", mContactType);
			mActivity.finish();
		} else if (mContactType == 8) { // Not displaying recipient name if in messaging new user is not found

			// Same as type 2 but with its own action name, so a different receiver picks it up.
			if ((!(address.getLastName().contains(mActivity.getString(R.string.no_user_found)))) && (address.getAddressType() != 6)) {
				Intent msgIntent = new Intent("contact_name_from_message");
				msgIntent.putExtra("recipient_id", address.getUserId());
				msgIntent.putExtra("contact_title", address.getTitle());
				msgIntent.putExtra("contact_fname", address.getFirstName());
				msgIntent.putExtra("contact_lname", address.getLastName());
				msgIntent.putExtra("user_away_status", MCUtil.getUserAwayStatus(address.getMCStatus()));
				msgIntent.putExtra("user_sip_status", address.getSipStatus());
				msgIntent.putExtra("contact_type", mContactType);
				LocalBroadcastManager.getInstance(mActivity).sendBroadcast(msgIntent);
				mActivity.finish();
			}
		} else if (mContactType == 10) { // Invite contact to Conference
			if(!(address.getLastName().contains(mActivity.getString(R.string.no_user_found)))) {
				if(inviteeCallback != null) {
				    // Addresses for which isCovering007() returns true are not invited; a short
				    // toast is shown instead.
				    if(address.isCovering007()) {
				        String msg = mActivity.getString(R.string.msg_virtual_user);
				        Toast.makeText(mActivity,msg,Toast.LENGTH_SHORT).show();
                    }else if (address.getAddressType() == 6) {
						/* invitee is phone book contact */
						inviteeCallback.onInviteeSelected(new Contact(address.getUserId() ,address.getTitle(), address.getFirstName(), address.getLastName(), address.getPhnBookType()));
					} else {
						// Server users are wrapped with a null phone book type, while phone book
						// entries keep their SIM or device type.
						inviteeCallback.onInviteeSelected(new Contact(address.getUserId() ,address.getTitle(), address.getFirstName(), address.getLastName(), null));
					}
				}
			}
		}
	}

}
