/*
 * Lets the user pick message recipients and then opens a conversation for them. Recipients arrive
 * by three paths: the autocomplete box, which runs a debounced background search and feeds results
 * through mHandler into a dropdown; label entries, which expand into their members through
 * PopulateLabelContactAsyncTask; and local broadcasts from the contact and group pickers. Each
 * path writes the same state: mRecipientMap keyed by user id, phone number or group id, a chip in
 * the flex layout, and an entry in addedContactList or addedGroupList. The Done menu item appears
 * once something is added and calls composeNewMessage, which picks a broadcast, single or group
 * conversation from the mode flag and the recipient count.
 */
package com.fenranex.aconyx.mc.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.ContactLabelView;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.custom.view.OnContactRemoveListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.GroupListFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.helper.MCUserAdapter;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressGroup;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs in one of two modes chosen by the "broadcast_message" extra: normal compose, with typed
 * search and the contact picker, or broadcast compose, where recipients are added only through the
 * group picker.
 */
public class MCMessageComposeScreen extends BaseActivity implements OnClickListener,OnContactRemoveListener {

		/**
		 * Read once in onCreate; it decides the hint, whether the box takes input, the title,
		 * which picker opens and how composeNewMessage routes.
		 */
		private boolean mIsBroadcastMessage=false;
		/**
		 * Tag handed to the conversation screen; set to "type::VU-" plus the first and last name
		 * from getUser007 when the most recently added recipient isCovering007, otherwise reset to
		 * null by the next addition.
		 */
		private String mTagName=null;
	   private AppCompatAutoCompleteTextView mRecipientBox;
	   /**
	    * Recipient key to Contact; keys are user ids, extracted phone numbers for typed numbers,
	    * or group ids, and duplicates are detected by key before adding. Each chip's tag equals
	    * its key, which is how removal finds the entry.
	    */
	   private HashMap<String, Contact> mRecipientMap ;
	   private ImageView mAddRecievers;
	   private FlexboxLayout flexLayout;
	   private UserAvtarDownloader userAvtarDownloader;
	   private boolean mPriorityFlag;
	   /**
	    * Away status of the most recently added recipient; composeNewMessage passes it on only
	    * when exactly one recipient is composed to.
	    */
	   private int mRecipientAwayStatus;
	   /**
	    * Address objects behind the contact chips, passed to the contact picker as the current
	    * selection; its emptiness decides whether Done stays visible after a contact chip is
	    * cleared.
	    */
	   private ArrayList<Address> addedContactList=new ArrayList<Address>();
	   private ArrayList<AddressGroup> addedGroupList=new ArrayList<AddressGroup>();
	   Toolbar toolbar;
	   /**
	    * Written by UserSearch on a pool thread and read by mHandler on the main thread to build
	    * the dropdown.
	    */
	   private ArrayList<Address> serverUserList;
	   /**
	    * Last text passed to showUserList; UserSearch and mHandler read its first character to
	    * tell phone numbers from names.
	    */
	   private String hintString;
	   /**
	    * The running search; showUserList cancels it before starting a new one, so only the latest
	    * text is searched.
	    */
	   private AsyncTask<AddressbookSearchFilter, Void, Void> userSearch;

	   private int screenWidth;
	   private int currentWidth;

	    /**
	     * Starts the screen in normal compose mode with no extras.
	     */
	    public static void actionMCNewMsg(final Context context,String message,boolean priority) {
			final Intent newMessageIntent = new Intent(context,MCMessageComposeScreen.class);
			context.startActivity(newMessageIntent);
		}
	    /**
	     * Starts the screen in broadcast mode by setting the "broadcast_message" extra that
	     * onCreate reads.
	     */
	    public static void actionMCNewBroadcastMsg(final Context context,String message) {
		final Intent newMessageIntent = new Intent(context,MCMessageComposeScreen.class);
		newMessageIntent.putExtra("broadcast_message",true);
		context.startActivity(newMessageIntent);
		}

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Intent intent=getIntent();
			if(intent.hasExtra("broadcast_message"))
			{
				mIsBroadcastMessage=intent.getBooleanExtra("broadcast_message",false);
			}
			// The receivers are registered here and stay registered until onDestroy, so picker
			// results are handled while the screen exists.
			mRecipientMap=new HashMap<String,Contact>();
			LocalBroadcastManager.getInstance(this).registerReceiver(mContactReceiver, new IntentFilter("contact_name_from_list"));
			LocalBroadcastManager.getInstance(this).registerReceiver(mGroupReceiver, new IntentFilter("group_list"));
			setContentView(R.layout.message_compose);
			userAvtarDownloader = UserAvtarDownloader.getInstance();
			userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

			mRecipientBox = ((AppCompatAutoCompleteTextView)findViewById(R.id.recipient_box));
			// In broadcast mode the box is not focusable and gets no watcher or item listener, so
			// recipients come only from the group picker.
			if(mIsBroadcastMessage)
			{
				mRecipientBox.setHint(R.string.add_grp);
				mRecipientBox.setFocusable(false);
			}else {
				mRecipientBox.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// count is the number of characters just inserted, not the text length, so
						// pasting more than 50 characters at once skips both the limit update and
						// the search.
						if (count > 50)
							return;

						// phone numbers get a shorter limit than names
						if (count > 0 && (TextUtils.equals("" + s.charAt(0), "+") || TextUtils.isDigitsOnly(s))) {
							// For example "+49" or "0171" limit the box to 20 characters while
							// "ann" keeps 50; a deletion has count 0 and so restores 50.
							setEditTextMaxLength(20);
						} else
							setEditTextMaxLength(50);
						final String hintString = s.toString();
						// Searches start at three characters: "jo" does nothing, "joh" calls
						// showUserList on a new thread, which cancels the previous search.
						if (hintString.length() >= 3) {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									showUserList(hintString);
								}
							});
							thread.start();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

				mRecipientBox.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View clickView, int position, long arg3) {
						MCUtil.performClickVibrate();
						// The adapter is the MCUserAdapter set by mHandler, so items are Address
						// objects from serverUserList.
						Address address = (Address) parent.getAdapter().getItem(position);
						// Entries with contact type "1" are refused with a toast, and the box is
						// cleared before returning, so none of the adding below runs.
						if (address.getContactType().equals("1")) {
							Toast.makeText(MCMessageComposeScreen.this, getString(R.string.cannot_add_department), Toast.LENGTH_SHORT).show();
							mRecipientBox.setText("");
							mRecipientBox.requestFocus();
							return;
						}

						// Type 0 entries are keyed by user id; the signed-in user and ids already
						// in the map are refused with a toast.
						if (address.getAddressType() == 0) {
							if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(address.getUserId())) {

								Toast.makeText(MCMessageComposeScreen.this, R.string.err_msg_message_self, Toast.LENGTH_SHORT).show();
							} else if (mRecipientMap.containsKey(address.getUserId())) {
								Toast.makeText(MCMessageComposeScreen.this, R.string.msg_contact_already_added, Toast.LENGTH_SHORT).show();
							} else {
								mRecipientAwayStatus = MCUtil.getUserAwayStatus(address.getMCStatus());
								// Recomputed for every added type 0 recipient, so the tag always
								// belongs to the last one added.
								if(address.isCovering007())
								{
									mTagName="type::VU-"+address.getUser007().getFirstName()+address.getUser007().getLastName();
								}
								else
								{
									mTagName=null;
								}
								mRecipientMap.put(address.getUserId(), new Contact(address.getUserId(), address.getTitle(), address.getFirstName(),
									address.getLastName(), address.getMCStatus(), address.getSipStatus()));

								addContact(address.getUserId(), address);
								if (!addedContactList.contains(address)) {
									addedContactList.add(address);
								}
								// Showing Done here, and hiding it in the chip's clear handler,
								// keeps it visible only while contacts are chosen.
								if (addedContactList != null && addedContactList.size() > 0)
									toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(true);
							}
						} else if (address.getAddressType() == 1) {
							// Type 1 entries are the labels built by UserSearch; the label id goes
							// into a filter and PopulateLabelContactAsyncTask adds each member
							// asynchronously, so no chip is made for the label itself.
							AddressbookSearchFilter addressbookSearchFilter = new AddressbookSearchFilter();
							final int[] labels = {address.getLabelID()};
							addressbookSearchFilter.setLabelIds(labels);
							PopulateLabelContactAsyncTask populateLabelContactAsyncTask = new PopulateLabelContactAsyncTask();
							populateLabelContactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressbookSearchFilter);
						} else if (address.getAddressType() == 6) {
							// Type 6 entries are typed phone numbers; the extracted number becomes
							// the map key and, when the last name is just the raw number, the
							// extracted form is shown instead.
							String phoneNumber = MCUtil.extractPhoneNumber(address.getPhoneNumber());
							String lastName = address.getLastName().equals(address.getPhoneNumber()) ?
								phoneNumber :
								address.getLastName();
							if (mRecipientMap.containsKey(phoneNumber)) {
								Toast.makeText(MCMessageComposeScreen.this,
									R.string.msg_contact_already_added,
									Toast.LENGTH_SHORT).show();
							} else {

								mRecipientAwayStatus = MCUtil.getUserAwayStatus(address.getMCStatus());
								mRecipientMap.put(phoneNumber, new Contact(phoneNumber,
									address.getTitle(), address.getFirstName(),
									lastName, address.getMCStatus(),
									address.getSipStatus()));

								addContact(phoneNumber, address);

								if (!addedContactList.contains(address)) {
									addedContactList.add(address);
								}
								if (addedContactList != null && addedContactList.size() > 0)
									toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(true);
							}
						}

						// Reached by every branch that did not return early, refusals included, so
						// the box is emptied for the next name.
						mRecipientBox.setText("");
						mRecipientBox.requestFocus();
					}
				});
			}
			mAddRecievers=(ImageView) findViewById(R.id.img_add_contact);
			mAddRecievers.setOnClickListener(this);
			flexLayout=(FlexboxLayout) findViewById(R.id.flex_layout);

			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(mIsBroadcastMessage)
			{
				toolbar.setTitle(R.string.lbl_broadcast);
			}
			else
			{
				toolbar.setTitle(R.string.send_page);
			}
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			toolbar.inflateMenu(R.menu.menu_done);
			// Done stays hidden until the first recipient is added.
			toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(false);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if(item.getItemId()==R.id.menu_item_done)
					{
						// Composes with the tag of the last added recipient.
						composeNewMessage(mTagName);
					}
					return false;
				}
			});
			toolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					finish();
				}

			});
		}


	/**
	 * Background search for the autocomplete. The one second sleep before querying acts as a
	 * debounce: showUserList cancels the previous task with interruption, which ends the sleep
	 * early, and the isCancelled checks then skip the query.
	 */
	private class UserSearch extends AsyncTask<AddressbookSearchFilter, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(1);
		}

		@Override
		protected Void doInBackground(AddressbookSearchFilter... params) {
			// Reset first, so a cancelled or failed search leaves an empty list, which mHandler
			// ignores.
			serverUserList = new ArrayList<Address>();


			// When this license check holds, only server users and a matching label are offered;
			// otherwise phonebook contacts are added too, and text starting with a digit or '+'
			// skips searching altogether.
			if (!MCLicenseManager.isAnyDocEnabled() || MCLicenseManager.isAnyDocExpired()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				try {
					if (!isCancelled()) {
						ArrayList<Address> users =
							MCController.getInstance()
								.searchServerUsers(params[0]);
						// A label whose name equals the typed text is appended as a type 1 entry
						// holding its label id, which the item click handler expands into members.
						ContactLabel label = MobileCare.getMCStorage()
							.getLabel(params[0].getSearchString());
						if (label != null) {
							final Address address = new Address();
							address.setLastName(label.getLabelName());
							address.setAddressType(1);
							address.setLabelID(label.getLabelId());
							users.add(address);
						}
						// Checked again after the network call, so a superseded search does not
						// overwrite a newer result.
						if (!isCancelled()) {
							serverUserList = users;
						}
					}
				} catch (NetworkException
						 | IOException
						 | AddressbookException
						 | UnavailableStorageException e) {
					LogAdapter.trace("Could not search on server", e);
				}
			} else {
				// Reads the hintString field set by showUserList rather than the filter, so it
				// reflects the latest typed text.
				if (!Character.isDigit(hintString.charAt(0))
						&& !hintString.startsWith("+")) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					try {
						if (!isCancelled()) {
							ArrayList<Address> users =
								MCController.getInstance()
									.searchServerUsers(params[0]);
							users.addAll(MobileCare.getMCStorage().fetchPhoneBookContacts(params[0].getSearchString()));
							ContactLabel label = MobileCare.getMCStorage()
								.getLabel(params[0].getSearchString());
							if (label != null) {
								final Address address = new Address();
								address.setLastName(label.getLabelName());
								address.setAddressType(1);
								address.setLabelID(label.getLabelId());
								users.add(address);
							}
							if (!isCancelled()) {
								serverUserList = users;
							}
						}
					} catch (UnavailableStorageException
							 | NetworkException
							 | IOException
							 | AddressbookException e) {
						e.printStackTrace();
					}
				} else {
					// typed text looks like a phone number: offer it as a direct recipient
					final Address address = new Address();
					address.setFirstName("");
					address.setTitle("");
					// The typed text becomes phone number, last name and user id of a type 6 entry
					// with status 6; the item click handler later extracts the number for the key.
					address.setPhoneNumber(params[0].getSearchString());
					address.setLastName(params[0].getSearchString());
					address.setUserId(params[0].getSearchString());
					address.setPhnBookType(Address.PhoneBookType.PHONE);
					address.setSipStatus(0);
					address.setMCStatus(6);
					address.setAddressType(6);
					serverUserList.add(address);
					mHandler.sendEmptyMessage(1);
				}
			}
			return null;
		}

	}

	/**
	 * Expands a label into its members: shows a progress dialog, fetches members by label id in
	 * the background, then adds each as a contact chip on the main thread.
	 */
	public class PopulateLabelContactAsyncTask extends AsyncTask<AddressbookSearchFilter, Void, ArrayList<Address>> {

		private MCCustomProgressDialog labelContactDialog;
		/**
		 * 0 marks network or I/O failures and 1 marks address book failures; onPostExecute picks
		 * the toast text from it.
		 */
		private int errorCode = 0;
		private String errorMessage = null;

		@Override
		protected ArrayList<Address> doInBackground(AddressbookSearchFilter... params) {

			// Starts as an empty list, so a failed fetch returns empty rather than null.
			ArrayList<Address> users = new ArrayList<Address>();
			try {
				users = MCController.getInstance().searchServerUsers(params[0]);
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
			return users;
		}

		@Override
		protected void onPostExecute(ArrayList<Address> result) {
			super.onPostExecute(result);

			// Example: an AddressbookException gives the fetch-error text, error code 1 and
			// "AddressBookException"; a network failure shows the connection-error text instead.
			// Because the list stays empty after any failure, the no-match toast follows as well.
			if (errorMessage != null) {
				if (errorCode > 0)
					Toast.makeText(MCMessageComposeScreen.this,
						getString(R.string.contact_fetch_error) +

							"\n"
							+ getString(R.string.errorCode) +
							" " + errorCode + getString(R.string.reason)
							+ errorMessage,
						Toast.LENGTH_LONG).show();
				else Toast.makeText(MCMessageComposeScreen.this,
					getString(R.string.server_connection_error) + getString(R.string.reason)
						+ errorMessage,
					Toast.LENGTH_LONG).show();
			}

			if (result != null && result.size() > 0) {
				for (Address address : result) {
					// Members already in the map get one toast each and no chip, but are still
					// recorded in addedContactList if missing there.
					if (mRecipientMap.containsKey(address.getUserId())) {
						Toast.makeText(MCMessageComposeScreen.this, R.string.msg_contact_already_added, Toast.LENGTH_SHORT).show();
					} else {
						mRecipientAwayStatus = MCUtil.getUserAwayStatus(address.getMCStatus());
						mRecipientMap.put(address.getUserId(), new Contact(address.getUserId(), address.getTitle(), address.getFirstName(),
							address.getLastName(), address.getMCStatus(), address.getSipStatus()));

						addContact(address.getUserId(), address);
					}
					if (!addedContactList.contains(address)) {
						addedContactList.add(address);
					}
				}
				if(addedContactList!=null && addedContactList.size()>0)
					toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(true);

				// Stores presence for every fetched member, including those skipped as duplicates.
				refreshDBContacts(result);
			} else {
				Toast.makeText(MCMessageComposeScreen.this, R.string.no_matching_contact, Toast.LENGTH_LONG).show();
			}

			if (labelContactDialog != null && labelContactDialog.isShowing()) {
				labelContactDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Avoids creating a second dialog while one is already showing.
			if (labelContactDialog != null && labelContactDialog.isShowing())
				return;
			else {
				labelContactDialog =
					new MCCustomProgressDialog(MCMessageComposeScreen.this,
						false, R.string.populate_user_address_progress);
				labelContactDialog.show();
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);


		}

	}
    /**
     * Replaces every filter on the box with a single length limit, so it can be called on each
     * text change without stacking filters.
     */
    public void setEditTextMaxLength(int length) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        mRecipientBox.setFilters(FilterArray);
    }

 
	/**
	 * Handles the contact picker's selection on "contact_name_from_list"; a FINISH_ACTIVITY extra
	 * closes the screen instead.
	 */
	private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("FINISH_ACTIVITY"))
			{
				finish();
			}
			else {
				ArrayList<Address> addressList = intent.getParcelableArrayListExtra("addressList");

				for (Address address : addressList) {
					// Type 6 entries are keyed by phone number and others by user id, matching the
					// keys used by the search path.
					String key = address.getAddressType() == 6 ?
						address.getPhoneNumber() :
						address.getUserId();
					String tagName=null;
					if (mRecipientMap.containsKey(key)) {
						Toast.makeText(MCMessageComposeScreen.this, R.string.msg_contact_already_added, Toast.LENGTH_SHORT).show();
					} else {
						// The tag and the self check apply only when exactly one address came
						// back; returning here leaves the Done item unchanged.
						if(addressList.size()==1 && address.isCovering007()) {
							if(address.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId()))
							{
								Toast.makeText(MCMessageComposeScreen.this,getString(R.string.self_message_error),Toast.LENGTH_LONG).show();
								return;
							}

							tagName="type::VU-"+address.getUser007().getFirstName()+address.getUser007().getLastName();
						}
						mRecipientMap.put(key, new Contact(key, address.getTitle(), address.getFirstName(),
							address.getLastName(), address.getUserId(), address.getPhnBookType()));

						addContact(key, address);
						// Assigned for every newly added address, so after a multi-address
						// selection mTagName is null.
						mTagName=tagName;
					}
					if (!addedContactList.contains(address)) {
						addedContactList.add(address);
					}
				}
				if(addedContactList!=null && addedContactList.size()>0)
					toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(true);
			}
		}


	};
	/**
	 * Handles the group picker's selection on "group_list"; each new group goes into the map keyed
	 * by group id, with its name stored as the first name.
	 */
	private final BroadcastReceiver mGroupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<AddressGroup> addressList =intent.getParcelableArrayListExtra("GroupList");

			for(AddressGroup address : addressList)
			
			{   
				if(mRecipientMap.containsKey(address.getGroupId()))
				{
					Toast.makeText(MCMessageComposeScreen.this, R.string.msg_contact_already_added,Toast.LENGTH_SHORT).show();
				}
				else

				{
					mRecipientMap.put(address.getGroupId(),new Contact(address.getGroupId(),null,address.getGroupName(),null,null,null));

					addGroup(address.getGroupId(), address.getGroupName());
				}
				if(!addedGroupList.contains(address))
				{
					addedGroupList.add(address);
				}
			}
			// Shows Done whenever the broadcast carried any group, even if all of them were
			// duplicates.
			if(addressList!=null && addressList.size()>0)
				toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(true);
		}
	};

	private void appendLabelView(ContactLabelView label) {
	}
	
	/**
	 * Routes by mode and count. Broadcast sets IS_BROADCAST_THREAD and marks a single recipient as
	 * a group thread. Normal compose opens a one-to-one conversation with away status and tag for
	 * one recipient, or a group conversation with status 1 for several; for example, three
	 * contacts give IS_GROUP_THREAD true and status 1.
	 */
	private void composeNewMessage(String tagName)
	{
		if(mRecipientMap!=null && !mRecipientMap.isEmpty() )
		{
			// Wraps the recipient map so it can be handed to the conversation screen.
			ParcelableMap map=new ParcelableMap(mRecipientMap);
			if(mIsBroadcastMessage)
			{
				
				if(mRecipientMap.size()==1 )
				{
					
					MCUtil.IS_GROUP_THREAD = true;
				}
				else
				{
					MCUtil.IS_GROUP_THREAD = false;
				}
				MCUtil.IS_BROADCAST_THREAD=true;
			
				MCConversationScreen.actionComposeBroadcastMessage(this,map,mPriorityFlag, 1);
				
			}
			else
			{
				MCUtil.IS_BROADCAST_THREAD=false;
				if(mRecipientMap.size()==1 )
				{
					MCUtil.IS_GROUP_THREAD = false;
					if(tagName==null && mTagName!=null)
						tagName=mTagName;
					MCConversationScreen.actionComposeMessage(this,map,mPriorityFlag,mRecipientAwayStatus,tagName);
					
				}
				else
				{
					
					
					MCUtil.IS_GROUP_THREAD = true;
					MCConversationScreen.actionComposeMessage(this,map,mPriorityFlag, 1,tagName);
				}
			}
			
			// The screen closes only after the recipients are handed on; with none, it stays open
			// and shows a toast.
			finish();
		}
		else
		{
			Toast.makeText(this, getString(R.string.err_msg_add_recipient),Toast.LENGTH_SHORT).show();
		}
	}
	
	private void resetLabelArrangement() {
	}

	/**
	 * Called from the worker thread started by the text watcher. It stores the text for UserSearch
	 * and mHandler, cancels any search still running with interruption, and starts a new one on
	 * the pool executor.
	 */
	private void showUserList(String hintString) {
		 
		 AddressbookSearchFilter addressbookSearchFilter = new AddressbookSearchFilter();
		 addressbookSearchFilter.setSearchString(hintString);
		 this.hintString = hintString;
		 if (userSearch != null && !userSearch.isCancelled()) {
		 	userSearch.cancel(true);
		 }
		 this.userSearch =
		 	new UserSearch()
		 		.executeOnExecutor(
		 			AsyncTask.THREAD_POOL_EXECUTOR,
		 			addressbookSearchFilter);
	 }
	/**
	 * Created with the activity on the main thread, so messages are handled there; message 1 means
	 * serverUserList is ready.
	 */
	private final Handler mHandler = new Handler () {
		    @Override
	        public void handleMessage(Message msg) {
		    	switch(msg.what) {
		    	case 1:
					// Shows the dropdown only if there are results and the box still has focus;
					// the isFinishing check avoids opening a popup on a closing activity.
					if (serverUserList != null &&
							!serverUserList.isEmpty() &&
							mRecipientBox.isFocused()) {
						MCUserAdapter adapter = new MCUserAdapter(MCMessageComposeScreen.this,
								android.R.layout.simple_dropdown_item_1line,
								serverUserList);

						mRecipientBox.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						mRecipientBox.bringToFront();
						if (!isFinishing())
							mRecipientBox.showDropDown();

						// Presence is stored only for name searches, not for a typed number turned
						// into a single entry.
						if (!Character.isDigit(hintString.charAt(0))
								&& !hintString.startsWith("+"))
							refreshDBContacts(serverUserList);
					}
		    		break;
		    	}
		    }
	 };

	@Override
	 protected void onResume() {
		super.onResume();
		MCHomeMenuAdapter.MENU_SELECTED_ITEM=3;
		
	 }

		/**
		 * Writes each address's presence to local storage; a storage failure is logged, and the
		 * loop goes on with the next address.
		 */
		private void refreshDBContacts(ArrayList<Address> addressArrayList) 
		{
			for(Address item:addressArrayList)
			{
				try {
					MobileCare.getMCStorage().updateUserPresence(item);
				} catch (com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException e) {
					LogAdapter.trace("refreshDBContacts",e);

				}
			}

		}


		/**
		 * Builds a removable chip for one recipient, tagged with its map key. The avatar comes
		 * from the downloader when the user id contains '@', otherwise from the device contact
		 * photo looked up by phone number.
		 */
		private void addContact(final String tag, final Address address) {
			final FrameLayout chipView =
					(FrameLayout) LayoutInflater.from(this).inflate(R.layout.chip_layout, null);
			final ImageView avatar = (ImageView) chipView.findViewById(R.id.chip_avatar);
			final TextView username = (TextView) chipView.findViewById(R.id.chip_username);
			final ImageView clear = (ImageView) chipView.findViewById(R.id.chip_clear);

			String fullName = MCUtil.formatName(
				address.getTitle(),
				address.getFirstName(),
				address.getLastName());
			if (address.getUserId().contains("@"))
				userAvtarDownloader.fetchUserAvtar(address.getUserId(), avatar, fullName);
			else {
				MCPBController.getInstance().loadNativeContactPhoto(
					this,
					address.getPhoneNumber(),
					avatar,
					fullName);
			}

			chipView.setTag(tag);
			username.setText(fullName);


			flexLayout.addView(chipView);
			clear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					MCUtil.performClickVibrate();
					// The clear icon's grandparent is taken as the chip, so this relies on
					// chip_layout nesting the icon two levels under its root.
					FrameLayout layout = (FrameLayout) v.getParent().getParent();
					flexLayout.removeView(layout);
					if(addedContactList!=null)
						addedContactList.remove(address);
					mRecipientMap.remove(chipView.getTag().toString());

					// Done is hidden only when no contact Address remains, judged by
					// addedContactList rather than by the map.
					if(addedContactList!=null && addedContactList.size()==0)
						toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(false);
				}

			});
		}


		/**
		 * Same chip as addContact but for groups; the group id is both the tag and the avatar
		 * lookup key.
		 */
		private void addGroup(final String key, String groupName) {
			final FrameLayout chipView =
				(FrameLayout) LayoutInflater.from(this).inflate(R.layout.chip_layout,
					null);
			final ImageView avatar = (ImageView) chipView.findViewById(R.id.chip_avatar);
			final TextView username = (TextView) chipView.findViewById(R.id.chip_username);
			final ImageView clear = (ImageView) chipView.findViewById(R.id.chip_clear);

			if(key.contains("@"))
				userAvtarDownloader.fetchUserAvtar(key, avatar, groupName);
			else
			{
				MCPBController.getInstance().loadNativeContactPhoto(this, key, avatar, groupName);
			}

			chipView.setTag(key);
			username.setText(groupName);


			flexLayout.addView(chipView);

			clear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					MCUtil.performClickVibrate();
					FrameLayout layout = (FrameLayout) v.getParent().getParent();
					flexLayout.removeView(layout);
					mRecipientMap.remove(chipView.getTag().toString());
					String groupId=""+chipView.getTag().toString();

					if(addedGroupList!=null)
					{
						for(AddressGroup addressGroup:addedGroupList)
						{
							if(addressGroup.getGroupId().equalsIgnoreCase(groupId))
							{
								// The break matters because removing from the list inside a
								// for-each loop would make the next iteration throw
								// ConcurrentModificationException.
								addedGroupList.remove(addressGroup);
								break;
							}
						}
					}
					// Hidden once the map is empty, so contacts and groups together keep Done
					// visible.
					if(mRecipientMap!=null && mRecipientMap.size()==0)
						toolbar.getMenu().findItem(R.id.menu_item_done).setVisible(false);
				}
			});
		}
		@Override
		public void onClick(View view) 
		{
			MCUtil.performClickVibrate();
			switch(view.getId())
			{
			case R.id.title_left_view:
				break;

			case R.id.title_right_view:
				
				break;
			// Opens the group picker in broadcast mode and the contact picker otherwise, passing
			// the current selections along; additions reach this screen only through the receivers
			// registered in onCreate.
			case R.id.img_add_contact:
				if(mIsBroadcastMessage)
					MCContactGroup.actionMCContactGroup(MCMessageComposeScreen.this,addedGroupList);
				else
				{
					Intent intent=new Intent(this,MCAllContact.class);
					intent.putExtra("contact_type",2);
					intent.putParcelableArrayListExtra("selected_non_editable_contact", addedContactList);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			}
		}
		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Unregisters the receivers added in onCreate and clears the static selection lists
			// held by the contact and group fragments.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mGroupReceiver);
			ContactListFragment.selectedNonEditableContactList=null;
			GroupListFragment.selectedNonEditableCGroupList = null;
		}
		

		@Override
		public void onLabelRemove(View view) {
		}
	
}
