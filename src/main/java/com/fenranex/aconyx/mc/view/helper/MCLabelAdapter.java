/*
 * Shows contact labels as list rows, each with its name and a coloured swatch picked by colour id.
 * Tapping a row's message frame, and in contact type 10 also its name, starts
 * PopulateLabelContactAsyncTask. That task searches server users carrying the label on a pool
 * thread while a progress dialog is shown. In type 10 the results become meeting invitees, sent by
 * local broadcast on phones or added to the meeting fragment on tablets. Otherwise the found users
 * fill mRecipientMap, which checkForExistingThread reads through extractRecipientIdList to pick a
 * message thread before compose opens. The map must therefore be filled before those helpers run.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCStaticClasses.ContactLabelListRowHolder;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.fragments.AddInviteesFragment;
import com.fenranex.aconyx.mc.view.fragments.MeetNowFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTAddInviteesContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTInstantMeetingContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class MCLabelAdapter extends BaseAdapter {

	private ArrayList<ContactLabel> mLabelList;
	private Activity mActivity;
	private LayoutInflater inflator;
	/**
	 * The value 10 switches rows and task results into meeting-invitee mode; any other value leads
	 * to message compose.
	 */
	private int contactType;

	public MCLabelAdapter(Activity context,
			ArrayList<ContactLabel> labelNames, int typeOfContact) {
		mLabelList = labelNames;
		mActivity = context;
		inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contactType = typeOfContact;
	}

	@Override
	public int getCount() {
		return mLabelList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the ContactLabel at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflator.inflate(R.layout.label_list_row, null);
		}
		ContactLabelListRowHolder holder = (ContactLabelListRowHolder) convertView
				.getTag();

		final ContactLabel label = mLabelList.get(position);

		// A null tag means a newly inflated row, so the child views are found once and cached as
		// the tag.
		if (holder == null) {
			holder = new ContactLabelListRowHolder();
			initializeView(holder, convertView);
		}

		bindView(holder, label);
		return convertView;
	}

	/**
	 * Initialize the views.
	 * 
	 * @param holder
	 *            Label row view holder.
	 */
	private void initializeView(ContactLabelListRowHolder holder, View view) {
		holder.labelName = (TextView) view.findViewById(R.id.label_name);
		holder.labelColor = (ImageView) view.findViewById(R.id.img_label_clr);
		holder.labelMsg = (ImageView) view.findViewById(R.id.msg_label);
		holder.msgFrame = (FrameLayout) view.findViewById(R.id.msg_frame);
		holder.separator = view.findViewById(R.id.separator);
		view.setTag(holder);
	}

	/**
	 * Bind the values to Views.
	 * 
	 * @param holder
	 *            Label row view holder.
	 * @param label
	 *            Label shown in the row.
	 */
	private void bindView(ContactLabelListRowHolder holder, final ContactLabel label) {

		holder.labelName.setText(label.getLabelName());

		// Colour ids 0 to 8 map to label drawables; any other id sets nothing, so the image keeps
		// whatever background it already had.
		switch (label.getLabelColorId()) {
		case 0:
			holder.labelColor.setBackgroundResource(R.drawable.steel_green_label);
			break;
		case 1:
			holder.labelColor.setBackgroundResource(R.drawable.green_label);
			break;
		case 2:
			holder.labelColor.setBackgroundResource(R.drawable.royal_blue_label);
			break;
		case 3:
			holder.labelColor.setBackgroundResource(R.drawable.purple_label);
			break;
		case 4:
			holder.labelColor.setBackgroundResource(R.drawable.steel_blue_label);
			break;
		case 5:
			holder.labelColor.setBackgroundResource(R.drawable.orange_label);
			break;
		case 6:
			holder.labelColor.setBackgroundResource(R.drawable.yellow_label);
			break;
		case 7:
			holder.labelColor.setBackgroundResource(R.drawable.red_label);
			break;
		case 8:
			holder.labelColor.setBackgroundResource(R.drawable.grey_label);
			break;
		default:
			break;
		}
		if (contactType == 10) {

			// INVISIBLE hides the message frame and separator but keeps their layout space, so
			// rows line up across both modes.
			holder.msgFrame.setVisibility(View.INVISIBLE);
			holder.separator.setVisibility(View.INVISIBLE);
			holder.labelName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					MCUtil.performClickVibrate();
					// The search filter carries exactly one id, the clicked label's, so the server
					// returns users having that label.
					AddressbookSearchFilter addressbookSearchFilter = new AddressbookSearchFilter();
					int labelId = label.getLabelId();
					int[] labelids = { labelId };
					addressbookSearchFilter.setLabelIds(labelids);
					// Running on THREAD_POOL_EXECUTOR lets several label searches run in parallel
					// instead of queuing on AsyncTask's default serial executor.
					new PopulateLabelContactAsyncTask()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									addressbookSearchFilter);
				}
			});

		} else {
			holder.msgFrame.setVisibility(View.VISIBLE);
			holder.separator.setVisibility(View.VISIBLE);
		}
		holder.msgFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MCUtil.performClickVibrate();
				AddressbookSearchFilter addressbookSearchFilter = new AddressbookSearchFilter();
				int labelId = label.getLabelId();
				int[] labelids = { labelId };
				addressbookSearchFilter.setLabelIds(labelids);
				new PopulateLabelContactAsyncTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								addressbookSearchFilter);
			}
		});
	}

	/**
	 * Non-static inner class, so it reads and writes the adapter's mActivity, contactType and
	 * mRecipientMap directly.
	 */
	public class PopulateLabelContactAsyncTask extends
			AsyncTask<AddressbookSearchFilter, Void, ArrayList<Address>> {

		private MCCustomProgressDialog labelContactDialog;

		/**
		 * A non-null errorMessage marks a failed search; errorCode 0 means network or host
		 * failure, and 1 means an address book failure.
		 */
		private int errorCode = 0;
		private String errorMessage = null;

		@Override
		protected ArrayList<Address> doInBackground(
				AddressbookSearchFilter... addressbookSearchFilter) {

			try {
				// Runs off the UI thread; on any of the three caught exceptions the error fields
				// are set and null is returned instead of a list.
				ArrayList<Address> listAddress = MCController.getInstance()
						.searchServerUsers(addressbookSearchFilter[0]);
				return listAddress;

			} catch (NetworkException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "NetworkException";
			} catch (IOException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "UnknownHostException";
			} catch (AddressbookException e) {
				e.printStackTrace();
				errorCode = 1;
				errorMessage = "AddressBookException";
			}
			return null;

		}

		@Override
		protected void onPostExecute(ArrayList<Address> addressbookResultSet) {

			super.onPostExecute(addressbookResultSet);
			// For an address book failure the toast reads the fetch-error text, a newline, the
			// error-code label, " 1", the reason label and "AddressBookException". A failed search
			// also returns null, so the no-matching-contact toast below follows the error toast.
			if (errorMessage != null) {
				if (errorCode > 0) {
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.contact_fetch_error)
									+ "\n"
									+ MobileCare.app
											.getString(R.string.errorCode)
									+ " "
									+ errorCode
									+ MobileCare.app
											.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							mActivity,
							mActivity
									.getString(R.string.server_connection_error)
									+ MobileCare.app
											.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			if (addressbookResultSet != null
					&& addressbookResultSet.size() > 0) {

				// The dialog is dismissed here because the return below skips the dismiss at the
				// end of this method.
				if (contactType == 10) {

					if (labelContactDialog != null && labelContactDialog.isShowing()) {
						labelContactDialog.dismiss();
					}
					if (!MobileCare.sIsTablet) {
						Intent intent = new Intent(
								"meeting_contact_name_from_list");
						// On phones the result list goes by local broadcast under the action
						// "meeting_contact_name_from_list", and the activity finishes.
						intent.putParcelableArrayListExtra("addressList", addressbookResultSet);
						LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
						mActivity.finish();
					} else {
						// On tablets each address becomes an invitee of the fragment in
						// frag_meeting, but only when the host container and fragment have the
						// expected types.
						if(mActivity instanceof MCTAddInviteesContainer){
							FragmentManager fManager = ((MCTAddInviteesContainer)mActivity).getSupportFragmentManager();
							Fragment frag = fManager.findFragmentById(R.id.frag_meeting);
							if(frag instanceof AddInviteesFragment){
								AddInviteesFragment addFrag = (AddInviteesFragment) frag;
								for(Address address : addressbookResultSet){
									addFrag.addInvitees(new Contact(address.getUserId(),address.getTitle(),
											address.getFirstName(),address.getLastName()));
								}
							}
						}else if(mActivity instanceof MCTInstantMeetingContainer){
							FragmentManager fManager = ((MCTInstantMeetingContainer)mActivity).getSupportFragmentManager();
							Fragment frag = fManager.findFragmentById(R.id.frag_meeting);
							if(frag instanceof MeetNowFragment){
								MeetNowFragment addFrag = (MeetNowFragment) frag;
								for(Address address : addressbookResultSet){
									addFrag.addInvitees(new Contact(address.getUserId(),address.getTitle(),
											address.getFirstName(),address.getLastName()));
								}
							}
						}
						
					}
					return;
				}

				// The map is rebuilt on each run and keyed by user id, so each repeated id shows
				// the already-added toast. Addresses whose contact type is "1" are left out, and
				// getContactType must not be null.
				mRecipientMap = new HashMap<String, Contact>();
				for (Address address : addressbookResultSet) {

					if (mRecipientMap.containsKey(address.getUserId()))
						Toast.makeText(mActivity,
								R.string.msg_contact_already_added,
								Toast.LENGTH_SHORT).show();
					else {
						if (!address.getContactType().equals("1")) {
							mRecipientMap.put(
									address.getUserId(),
									new Contact(address.getUserId(), address
											.getTitle(), address
											.getFirstName(), address
											.getLastName()));
						}
					}
				}

				// Compose opens only when at least one recipient remains; tablets also get a
				// thread id from checkForExistingThread.
				if (mRecipientMap.size() > 0) {
					ParcelableMap<Contact> mapParcel = new ParcelableMap<Contact>(
							mRecipientMap);
					if (MobileCare.sIsTablet) {
						MCTMessageContainer.actionMCNewMsg(mActivity,
								checkForExistingThread(), mapParcel);
					} else {
						MCConversationScreen.actionComposeMessage(mActivity,
								mapParcel, false,
								1, null);
					}
				} else
					Toast.makeText(mActivity, R.string.no_matching_contact,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(mActivity, R.string.no_matching_contact,
						Toast.LENGTH_LONG).show();
			if (labelContactDialog != null && labelContactDialog.isShowing()) {
				labelContactDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Returns without creating a second dialog when this task's dialog is already showing.
			if (labelContactDialog != null && labelContactDialog.isShowing()) {
				return;
			}

			labelContactDialog = new MCCustomProgressDialog(mActivity, false,
					R.string.populate_user_address_progress);
			labelContactDialog.show();
		}

	}

	/**
	 * Null until the first non-meeting search with results; extractRecipientIdList and
	 * checkForExistingThread need it filled.
	 */
	private HashMap<String, Contact> mRecipientMap;

	/**
	 * Copies the map's keys, the recipients' user ids, into a list sized to the map.
	 */
	private ArrayList<String> extractRecipientIdList() {

		ArrayList<String> cntUserIdList = new ArrayList<String>(
				mRecipientMap.size());

		Iterator<Entry<String, Contact>> eachEntry = mRecipientMap.entrySet()
				.iterator();
		while (eachEntry.hasNext()) {
			cntUserIdList.add(eachEntry.next().getKey());
		}
		return cntUserIdList;
	}

	private String checkForExistingThread() {

		ArrayList<String> cntUserIdList = extractRecipientIdList();

		/**
		 * Determine existing or new thread
		 * 
		 */
		String threadId = null;

		try {
			// Storage failure is logged and treated as having no existing thread.
			threadId = MobileCare.getMCStorage().fetchThreadId(cntUserIdList);
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("checkForExistingThread", e);
		}

		// With no stored thread, two or more recipients get a new group thread id, and one
		// recipient gets a one-to-one id built from the app user's id and that recipient. The map
		// is non-empty when this is called, so get(0) exists.
		if (threadId == null) {
			if (cntUserIdList.size() > 1) {
				// generate new conversation
				threadId = MCUtil
						.generateMessageThreadId(
								MobileCare.getAppUser().getUserId(), false);
			} else {
				threadId = MCUtil.generateOneToOneMessageThreadId(MobileCare
						.getAppUser().getUserId(), cntUserIdList.get(0));
			}
		}

		return threadId;
	}

}
