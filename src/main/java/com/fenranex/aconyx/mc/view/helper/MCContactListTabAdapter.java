/*
 * Backs a contact ListView: it binds each Address in mData to a recycled row holder and attaches a
 * tap handler whose action depends on the int contact type fixed at construction. Depending on
 * that type, a tap reports the contact through a selection or invitee callback, sends a local
 * broadcast and finishes the activity, starts an outgoing or video visit call, or opens a popup of
 * call and message actions that carry patient and report fields. Selection state is shared through
 * ContactListFragment's static lists and its row focus index. The tablet first-contact step reads
 * that index both at construction and on the first bind of position 0. updateList swaps the data
 * and re-arms that first-contact step before refreshing the list.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCStaticClasses.MyContactListHolder;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment.ActionBarCallBack;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment.OnContactSelectedListener;
import com.fenranex.aconyx.mc.view.teleconsult_appointments.ActivityAppointmentTimeSelection;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Address.PhoneBookType;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.User007;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicine;
import com.fenranex.aconyx.mcf.telemedicine.VideoVisitSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * It provides list of all type of contacts that can be shown in Contact List
 * screen
 */

public class MCContactListTabAdapter extends BaseAdapter {
	/**
	 * Callback for checkbox mode. The tap handler calls it after it has changed
	 * ContactListFragment.selectedEditableContactList and before it calls notifyDataSetChanged, so
	 * the listener sees the updated selection.
	 */
	public interface OnAdapterRowClickedListener {
		public void onAdapterRowClick();
	}

	/**
	 * Taken from the activity's layout inflater service in every constructor; getView uses it to
	 * inflate rows when no recycled view is passed in.
	 */
	private LayoutInflater inflater = null;
	private final Activity mActivity;
	/**
	 * Constructors replace null data with an empty list. updateList assigns the given list
	 * directly, and getmData hands the same reference back out.
	 */
	private ArrayList<Address> mData;
	/**
	 * Fixed for the lifetime of the adapter. It picks the tap action in getView, some binding
	 * choices in bindView, and the routing in showFirstContactDetail. The invitee constructor
	 * hard-codes 10.
	 */
	private final int mContactType;
	private int listWidth;
	/**
	 * May be null; every call site in this class checks it before use, so adapters built without
	 * it simply skip selection reports.
	 */
	private OnContactSelectedListener contactSelCallback;
	/**
	 * When true, a tap toggles the row's membership in the shared editable selection list instead
	 * of running any type-specific action, and rows are tinted by selection state.
	 */
	private boolean checkBoxEnabled;
	/**
	 * Set by the first two constructors; the checkbox-mode tap handler calls it directly after
	 * changing the selection.
	 */
	private OnAdapterRowClickedListener adapterRowClickedListener;
	/**
	 * Only read when the contact type is 4; if it is null, the tap builds no header and starts no
	 * call.
	 */
	private VideoVisitSession mVvSession;
	private boolean isMyMeeting;
	/**
	 * Combined with checkBoxEnabled, this limits the editable selection to one contact: once the
	 * list is non-empty, only tapping an already selected row (to remove it) is allowed.
	 */
	private boolean isFwdMsg;
	/**
	 * Patient and report fields default to empty strings and are filled only by the longest
	 * constructor. The popup actions pass them in this fixed order to EChartReportAttachment.
	 */
	private String mPatientId = "";
	private String mPatientMRN = "";
	private String mPatientName = "";
	private String mReportId = "";
	private String mReportName = "";
	private String mLAbResultId = "";
	private String mOrderType = "";
	private String mOrderNumber = "";
	private String mVisiDevice = "";
	/**
	 * Sent as the oc_schedule_id extra when a contact type 5 row is tapped.
	 */
	private String mOCScheduleId = "";
	/**
	 * Decides whether the popup shows the group message icon; it can be changed later through
	 * updateList or setIsOnlyPatientFlag.
	 */
	private boolean isOnlyPatient;
	/**
	 * Starts true and makes the tablet first-contact step in getView run once, at position 0.
	 * getView clears it after use, and updateList can set it again.
	 */
	private boolean isFirstRunFirstContact = true;
	/**
	 * Used only by contact type 11 taps. There it chooses a video or audio outgoing call and
	 * blocks phone-number calls when it is true.
	 */
	private boolean isVideo;
	/**
	 * While non-null, showFirstContactDetail and the placeholder report in updateList do nothing,
	 * so no automatic selection is pushed to the callback.
	 */
	private Dialog dialog;
	/**
	 * Rebuilt from scratch on every group message tap; it maps user id to Contact, so rows that
	 * share a user id collapse into one recipient.
	 */
	private HashMap<String, Contact> recipientMap = null;

	/**
	 * Used only by contact type 10 taps on tablets, which hand the tapped row over as a new
	 * Contact instead of broadcasting.
	 */
	ContactListFragment.OnInviteeSelectedListener mInviteeSelectCallBack;
	private ActionBarCallBack actionBarCallBack = null;
	/**
	 * Public and set by the caller after construction. When true, getView hides the status icon
	 * and client type, and taps open appointment time selection for the row.
	 */
	public boolean isForAppointmentSelectionLoginAsPatient = false;

	/**
	 * Constructor carrying a forward-message flag and a row click listener. Because
	 * showFirstContactDetail runs before checkBoxEnabled, the listener and isFwdMsg are stored,
	 * those fields still hold their defaults during that first call.
	 */
	public MCContactListTabAdapter(Activity activity, ArrayList<Address> data,
			int contactType, int listWidth,
			OnContactSelectedListener contactSelCallback,
			boolean checkBoxEnabled, OnAdapterRowClickedListener listner,
			boolean isFwdMsg, Dialog dialog) {
		mActivity = activity;
		mContactType = contactType;

		this.listWidth = listWidth;
		this.contactSelCallback = contactSelCallback;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every constructor resets the shared downloader's placeholder to the avatar drawable, so
		// the most recently built adapter decides the placeholder for all users of that
		// downloader.
		userAvtarDownloader = UserAvtarDownloader.getInstance();
		userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar));
		// Must be stored before showFirstContactDetail below, which returns without doing anything
		// when a dialog is present.
		this.dialog = dialog;
		if (data != null) {
			this.mData = data;

			// On tablets, the focused row is reported to the selection callback straight away. The
			// focus index is treated as 1-based, so a focus of 1 selects mData index 0.
			if (MobileCare.sIsTablet) {
				showFirstContactDetail(mData
						.get(ContactListFragment.mListRowFocus - 1));
			}

		} else {
			this.mData = new ArrayList<Address>();
		}
		this.checkBoxEnabled = checkBoxEnabled;
		this.adapterRowClickedListener = listner;
		this.isFwdMsg = isFwdMsg;
	}

	/**
	 * Invitee constructor: it fixes the contact type to 10, stores the invitee callback and never
	 * runs the tablet first-contact step. listWidth stays 0.
	 */
	public MCContactListTabAdapter(Activity activity, ArrayList<Address> data,
			OnContactSelectedListener contactSelCallback,
			boolean checkBoxEnabled, OnAdapterRowClickedListener listner,
			Dialog dialog, ContactListFragment.OnInviteeSelectedListener call) {
		mActivity = activity;
		mContactType = 10;

		this.contactSelCallback = contactSelCallback;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userAvtarDownloader = UserAvtarDownloader.getInstance();
		userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar));
		if (data != null) {
			this.mData = data;

		} else {
			this.mData = new ArrayList<Address>();
		}
		this.checkBoxEnabled = checkBoxEnabled;
		this.adapterRowClickedListener = listner;
		this.dialog = dialog;
		this.mInviteeSelectCallBack = call;
	}

	/**
	 * Constructor for the call picker: it stores isVideo for contact type 11 calls. It sets no row
	 * click listener and no forward flag, so checkbox mode should not be enabled through it.
	 */
	public MCContactListTabAdapter(Activity activity, ArrayList<Address> data,
			int contactType, int listWidth,
			OnContactSelectedListener contactSelCallback,
			boolean checkBoxEnabled, boolean isVideo, Dialog dialog) {
		mActivity = activity;
		mContactType = contactType;

		this.listWidth = listWidth;
		this.contactSelCallback = contactSelCallback;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		userAvtarDownloader = UserAvtarDownloader.getInstance();
		userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar));

		this.dialog = dialog;
		if (data != null) {
			this.mData = data;

			if (MobileCare.sIsTablet) {
				showFirstContactDetail(mData
						.get(ContactListFragment.mListRowFocus - 1));
			}

		} else {
			this.mData = new ArrayList<Address>();
		}

		this.checkBoxEnabled = checkBoxEnabled;
		this.isVideo = isVideo;
	}

	/**
	 * Video visit constructor: it has no selection callback and leaves dialog null. The tablet
	 * first-contact step therefore runs but reaches no callback, because every branch checks
	 * contactSelCallback first.
	 */
	public MCContactListTabAdapter(Activity activity, ArrayList<Address> data,
			int contactType, VideoVisitSession vvSession, Dialog dialog) {
		mActivity = activity;
		mContactType = contactType;
		mVvSession = vvSession;

		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		userAvtarDownloader = UserAvtarDownloader.getInstance();
		userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar));

		if (data != null) {
			this.mData = data;

			if (MobileCare.sIsTablet) {
				showFirstContactDetail(mData
						.get(ContactListFragment.mListRowFocus - 1));
			}

		} else {
			this.mData = new ArrayList<Address>();
		}
	}

	/**
	 * Constructor that carries a schedule id; contact type 5 taps forward that id in their
	 * broadcast.
	 */
	public MCContactListTabAdapter(Activity activity, ArrayList<Address> data,
			int contactType, String ocScheduleId, int listWidth,
			OnContactSelectedListener contactSelCallback,
			boolean checkBoxEnabled, ActionBarCallBack actionBarCallBack,
			Dialog dialog) {
		mActivity = activity;
		mContactType = contactType;
		this.listWidth = listWidth;
		this.contactSelCallback = contactSelCallback;
		mOCScheduleId = ocScheduleId;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		userAvtarDownloader = UserAvtarDownloader.getInstance();
		userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar));
		this.dialog = dialog;
		if (data != null) {
			this.mData = data;
			if (MobileCare.sIsTablet) {
				showFirstContactDetail(mData
						.get(ContactListFragment.mListRowFocus - 1));
			}

		} else {
			this.mData = new ArrayList<Address>();
		}
		this.checkBoxEnabled = checkBoxEnabled;
		this.actionBarCallBack = actionBarCallBack;
	}

	/**
	 * Constructor for the contact action popup path. It stores the patient, report, lab, order and
	 * device values that the popup attaches to calls and messages, plus the initial isOnlyPatient
	 * flag.
	 */
	public MCContactListTabAdapter(Activity activity, ArrayList<Address> data,
			int contactType, String patientId, String patientMRN,
			String patientName, String reportId, String reportName,
			String labResultId, String orderType, String orderNumber,
			String deviceType, int listWidth,
			OnContactSelectedListener contactSelCallback,
			boolean checkBoxEnabled, ActionBarCallBack actionBarCallBack,
			boolean isOnlyPatient, Dialog dialog) {
		mActivity = activity;
		mContactType = contactType;
		this.listWidth = listWidth;
		this.contactSelCallback = contactSelCallback;
		this.mPatientId = patientId;
		this.mPatientMRN = patientMRN;
		this.mPatientName = patientName;
		this.mReportId = reportId;
		this.mReportName = reportName;
		this.mLAbResultId = labResultId;
		this.mOrderType = orderType;
		this.mOrderNumber = orderNumber;
		this.mVisiDevice = deviceType;
		this.isOnlyPatient = isOnlyPatient;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		userAvtarDownloader = UserAvtarDownloader.getInstance();
		userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar));
		this.dialog = dialog;
		if (data != null) {
			this.mData = data;
			if (MobileCare.sIsTablet) {
				showFirstContactDetail(mData
						.get(ContactListFragment.mListRowFocus - 1));
			}

		} else {
			this.mData = new ArrayList<Address>();
		}
		this.checkBoxEnabled = checkBoxEnabled;
		this.actionBarCallBack = actionBarCallBack;

	}

	/**
	 * Pushes one row to the selection callback without a tap, and only when no dialog is set. Rows
	 * with address type 6 (outside contact types 2 and 7) are reported by user id, name and phone
	 * details with a null Address. Contact type 0 reports the Address itself. A placeholder row,
	 * whose last name contains either empty-list message, is reported as a new Address with user
	 * id "-1". Any other combination sends nothing.
	 */
	private void showFirstContactDetail(Address address) {

		if (dialog == null) {
			if (address.getAddressType() == 6
					&& mContactType != 2
					&& mContactType != 7) {
				String name = MCUtil.formatName(address.getTitle(),
						address.getFirstName(), address.getLastName());
				// Comparing the phone book type with SIM gives the boolean fourth argument: true
				// for SIM entries and false for every other phone book type.
				if (address.getPhnBookType()
						.compareTo(PhoneBookType.SIM) == 0) {
					if (contactSelCallback != null) {
						contactSelCallback.onContactSelected(null,
								address.getUserId(), name, true,
								address.getPhoneNumber(),
								address.getPhoneNumberType());
					}

				} else {
					if (contactSelCallback != null) {
						contactSelCallback.onContactSelected(null,
								address.getUserId(), name, false,
								address.getPhoneNumber(),
								address.getPhoneNumberType());
					}
				}
			} else if (mContactType == 0
					&& !address.getLastName().contains(
							mActivity.getString(R.string.no_user_found))
					&& !address.getLastName().contains(
							mActivity
									.getString(R.string.err_msg_no_favorite_user))) {
				// Contact type 0 passes the whole Address with an empty name and no phone details,
				// unlike the tap handler, which also passes the phone number and its type.
				if (contactSelCallback != null) {
					contactSelCallback.onContactSelected(address, null, "",
							true, null, null);
				}
			} else if ((address.getLastName().contains(
					mActivity.getString(R.string.no_user_found)) || address
					.getLastName().contains(
							mActivity
									.getString(R.string.err_msg_no_favorite_user)))
					&& contactSelCallback != null) {
				// A synthetic Address with user id "-1" tells the callback that there is no real
				// contact to show.
				Address noUserAddress = new Address();
				noUserAddress.setUserId("-1");
				contactSelCallback.onContactSelected(noUserAddress, null, null, false,
						null, null);
			}

		}
	}

	@Override
	public int getCount() {
		// mData is never null after a constructor runs, but updateList can assign null, so the
		// guard reports 0 rows in that case.
		if (mData != null) {
			return mData.size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns the position index, not the Address. Callers that need the row object must go
	 * through getmData().
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps in a new list and re-arms the first-contact step before refreshing. On tablets, the
	 * list must be non-null here because its size is read. A list holding exactly one placeholder
	 * row is reported to the callback as user id "-1", unless a dialog was passed.
	 */
	public void updateList(ArrayList<Address> clonedContactList,
			boolean isOnlyPatient, Dialog dialog, boolean isFirstRunFirstContact) {
		this.mData = clonedContactList;
		this.isFirstRunFirstContact = isFirstRunFirstContact;
		this.isOnlyPatient = isOnlyPatient;
		this.dialog = dialog;
		if (MobileCare.sIsTablet) {
			if (clonedContactList.size() == 1
					&& (clonedContactList.get(0).getLastName()
							.contains(mActivity
									.getString(R.string.no_user_found)) || clonedContactList
							.get(0)
							.getLastName()
							.contains(
									mActivity
											.getString(R.string.err_msg_no_favorite_user)))
					&& contactSelCallback != null) {
				Address noUserAddress = new Address();
				noUserAddress.setUserId("-1");
				// This checks the dialog just passed in, which has also replaced the stored field,
				// so a later showFirstContactDetail will follow the same rule.
				if (dialog == null) {
					contactSelCallback.onContactSelected(noUserAddress, null, null, false,
							null, null);
				}
			}
		}

		// Triggers getView for the visible rows; with isFirstRunFirstContact set to true, the bind
		// of position 0 repeats the tablet first-contact step.
		notifyDataSetChanged();
	}

	/**
	 * Shared field that is overwritten on every getView call. The click handler therefore captures
	 * a final local copy instead of reading this field later.
	 */
	MyContactListHolder listRowHolder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		if (convertView == null) {

			// The row layout depends on the app mode, and initializeView looks up the same view
			// ids in either layout.
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
				vi = inflater.inflate(R.layout.all_contact_list_row_unify, null);
			} else {
				vi = inflater.inflate(R.layout.all_contact_list_row, null);
			}

		}
		final Address listRowData = mData.get(position);
		// initializeView stores the holder as the view tag, so a recycled view returns its holder
		// here and its view lookups are skipped.
		listRowHolder = (MyContactListHolder) vi.getTag();
		if (listRowHolder == null) {
			listRowHolder = new MyContactListHolder();
			initializeView(listRowHolder, vi);
		}
		// Binding runs before the appointment override so that hiding the status icon and client
		// type wins over whatever bindView set.
		bindView(listRowHolder, position, listRowData);
		if (isForAppointmentSelectionLoginAsPatient) {
			listRowHolder.mcStatusPic.setVisibility(View.INVISIBLE);
			listRowHolder.clientTypeView.setVisibility(View.INVISIBLE);
		}

		// Placeholder rows (last name containing either empty-list message) return here, before
		// any click listener or selection tint is applied.
		if (listRowData.getLastName() != null
				&& (listRowData.getLastName().contains(
						mActivity.getString(R.string.no_user_found)) || listRowData
						.getLastName().contains(
								mActivity
										.getString(R.string.err_msg_no_favorite_user)))) {

			return vi;
		}
		final MyContactListHolder finalRowHolder = listRowHolder;
		// A new listener is created for every bind. The field keeps only the latest one, while
		// each row layout keeps its own reference through setOnClickListener.
		contactListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				// Rows with isCovering007 set only show a toast, except under contact types 2, 0,
				// 9 and 11, where they fall through to the normal handling.
				if (listRowData.isCovering007()
						&& mContactType != 2
						&& mContactType != 0
						&& mContactType != 9
						&& mContactType != 11) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.msg_virtual_user),
							Toast.LENGTH_SHORT).show();
				} else if (MCContactListTabAdapter.this.isForAppointmentSelectionLoginAsPatient) {

					// Appointment selection needs a network connection; without one, a long toast
					// shows the global error and nothing else happens.
					if (MCUtil.isNetworkConnected()) {
						ActivityAppointmentTimeSelection
								.openActivityAppointmentTimeSelection(MobileCare.app,
										listRowData);
					} else {
						Toast.makeText(
								MobileCare.app,
								MobileCare.app.getString(R.string.global_err),
								Toast.LENGTH_LONG).show();
					}
				} else {

					// Every handled tap that reaches this branch first sets the name text to
					// black, even when the contact type then does nothing else.
					finalRowHolder.contactFullName.setTextColor(mActivity
							.getResources().getColor(R.color.black));
					if (checkBoxEnabled) {
						// Single-selection forwarding: with selection [A], tapping B only shows a
						// toast, while tapping A removes it. Once the list is empty, the next tap
						// adds that row.
						if (isFwdMsg
								&& ContactListFragment.selectedEditableContactList.size() > 0) {
							if (ContactListFragment.selectedEditableContactList
									.contains(listRowData)) {
								ContactListFragment.selectedEditableContactList.remove(listRowData);
							}else{
								Toast.makeText(mActivity, "Message forward is available only for single user",Toast.LENGTH_SHORT).show();
							}
						} else {
							// Normal checkbox mode toggles the row in the shared list; contains
							// and remove rely on Address equality.
							if (ContactListFragment.selectedEditableContactList
									.contains(listRowData)) {
								ContactListFragment.selectedEditableContactList.remove(listRowData);
							} else {
								ContactListFragment.selectedEditableContactList.add(listRowData);
							}
						}
						// The refresh repaints each row's background from the updated selection
						// lists.
						adapterRowClickedListener.onAdapterRowClick();
						notifyDataSetChanged();
					} else if (listRowData.getAddressType() == 6
							&& mContactType != 2
							&& mContactType != 8
							&& mContactType != 7
							&& mContactType != 9
							&& mContactType != 3
							&& mContactType != 11) {
						// Address type 6 rows are reported through the callback by user id,
						// formatted name and phone details, except under contact types 2, 8, 7, 9,
						// 3 and 11, which have their own handling below.
						String name = MCUtil.formatName(listRowData.getTitle(),
								listRowData.getFirstName(),
								listRowData.getLastName());

						if (listRowData.getPhnBookType().compareTo(
								PhoneBookType.SIM) == 0) {
							if (contactSelCallback != null) {
								contactSelCallback.onContactSelected(null,
										listRowData.getUserId(), name, true,
										listRowData.getPhoneNumber(),
										listRowData.getPhoneNumberType());
							}

						} else {
							if (contactSelCallback != null) {
								contactSelCallback.onContactSelected(null,
										listRowData.getUserId(), name, false,
										listRowData.getPhoneNumber(),
										listRowData.getPhoneNumberType());
							}
						}
					} else if (mContactType == 0) {

						// Contact type 0 reports the Address itself, together with its phone
						// number and type, unless it is a placeholder row.
						if (!listRowData.getLastName().contains(
								mActivity.getString(R.string.no_user_found))
								&& !listRowData
										.getLastName()
										.contains(
												mActivity
														.getString(R.string.err_msg_no_favorite_user))) {
							if (contactSelCallback != null) {
								contactSelCallback.onContactSelected(
										listRowData, null, "", true,
										listRowData.getPhoneNumber(),
										listRowData.getPhoneNumberType());
							}
						}
					} else if (mContactType == 2) {

						// Contact type 2 broadcasts the tapped user to a local receiver and closes
						// this activity, but only for a real contact whose address type is not 6.
						if (!listRowData.getLastName().contains(
								mActivity.getString(R.string.no_user_found))
								&& listRowData.getAddressType() != 6
								&& !listRowData
										.getLastName()
										.contains(
												mActivity
														.getString(R.string.err_msg_no_favorite_user))) {
							Intent intent = new Intent(
									"contact_name_from_list");
							intent.putExtra("recipient_id",
									listRowData.getUserId());
							intent.putExtra("contact_title",
									listRowData.getTitle());
							intent.putExtra("contact_fname",
									listRowData.getFirstName());
							intent.putExtra("contact_lname",
									listRowData.getLastName());
							intent.putExtra(
									"user_away_status",
									MCUtil.getUserAwayStatus(listRowData
											.getMCStatus()));

							intent.putExtra("user_sip_status",
									listRowData.getSipStatus());
							intent.putExtra("contact_type", mContactType);
							// For isCovering007 rows, tapping your own user id shows an error and
							// stops. Otherwise tag_name is "type::VU-" followed by the first and
							// last name with no separator, e.g. first "A" and last "B" give
							// "type::VU-AB".
							if (listRowData.isCovering007()) {
								if (listRowData.getUserId()
										.equalsIgnoreCase(MobileCare
												.getAppUser().getUserId())) {
									Toast.makeText(
											mActivity,
											mActivity
													.getString(R.string.self_message_error),
											Toast.LENGTH_LONG).show();
									// Returning here skips the broadcast and finish, so the list
									// stays open after the self-message error.
									return;
								}
								intent.putExtra("covering_007", true);
								intent.putExtra(
										"tag_name",
										"type::VU-"
												+ listRowData.getUser007()
														.getFirstName()
												+ listRowData.getUser007()
														.getLastName());
							}

							// The local broadcast is delivered inside this process; the activity
							// is finished only after it has been sent.
							LocalBroadcastManager.getInstance(mActivity)
									.sendBroadcast(intent);
							mActivity.finish();
						} else {

							// Under contact type 2, address type 6 rows need the license manager
							// to report the licence enabled and not expired. Otherwise the
							// change-filter dialog is shown. Placeholder rows of any other address
							// type do nothing.
							if (listRowData.getAddressType() == 6) {

								if (MCLicenseManager.isAnyDocEnabled()
										&& !MCLicenseManager.isAnyDocExpired()) {
									String callId;
									Intent intent = new Intent(
											"contact_name_from_list");
									// For these rows, recipient_id carries the phone number, and
									// the user id moves to contact_id alongside the phone book
									// type.
									callId = listRowData.getPhoneNumber();
									intent.putExtra("recipient_id", callId);

									intent.putExtra("contact_title",
											listRowData.getTitle());
									intent.putExtra("contact_fname",
											listRowData.getFirstName());
									intent.putExtra("contact_lname",
											listRowData.getLastName());
									intent.putExtra(
											"user_away_status",
											MCUtil.getUserAwayStatus(listRowData
													.getMCStatus()));

									intent.putExtra("user_sip_status",
											listRowData.getSipStatus());
									intent.putExtra("contact_type",
											mContactType);
									// adding phonebook contact details
									intent.putExtra("contact_id",
											listRowData.getUserId());
									intent.putExtra("phone_book_contact_type",
											listRowData.getPhnBookType());

									LocalBroadcastManager.getInstance(
											mActivity)
											.sendBroadcast(intent);
									mActivity.finish();
								} else {
									showChangeFilterDialog();
								}

							}
						}

					} else if (mContactType == 7
							|| mContactType == 9) {

						// Contact types 7 and 9 reject a contact whose login device type is 1
						// while web calling is disabled; the toast is shown and the activity stays
						// open.
						if (listRowData.getLoginDeviceType() == 1
								&& !MCController.getInstance()
										.isWebCallingEnabled()) {
							Toast.makeText(mActivity,
									R.string.msg_we_calling_enabled,
									Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent("call_contact_name_from_list");
						// Address type 6 rows and rows whose string contact type is "1" are
						// addressed by phone number; every other row is addressed by user id.
						if (listRowData.getAddressType() == 6
								|| listRowData.getContactType().equals("1")) {
							intent.putExtra("recipient_id",
									listRowData.getPhoneNumber());
						} else {
							intent.putExtra("recipient_id",
									listRowData.getUserId());
						}
						intent.putExtra("contact_title",
								listRowData.getTitle());
						intent.putExtra("contact_fname",
								listRowData.getFirstName());
						intent.putExtra("contact_lname",
								listRowData.getLastName());
						intent.putExtra(
								"user_away_status",
								MCUtil.getUserAwayStatus(listRowData
										.getMCStatus()));

						intent.putExtra("user_sip_status",
								listRowData.getSipStatus());
						intent.putExtra("contact_type", mContactType);
						// contact_type carries this adapter's int type, while KEY_CONTACT_TYPE
						// carries the row's own string contact type.
						intent.putExtra("KEY_CONTACT_TYPE", listRowData.getContactType());
						LocalBroadcastManager.getInstance(mActivity)
								.sendBroadcast(intent);
						mActivity.finish();

					} else if (mContactType != 1) {
						// Contact type 1, and any type not matched below, only recolours the name.
						// Contact type 11 starts a call directly: a user id containing "@" is
						// dialled as is, otherwise the phone number is used.
						if (mContactType == 11) {
							String sipIdentity = listRowData.getUserId();
							String displayName = MCUtil.formatName(listRowData.getTitle(), listRowData.getFirstName(),
									listRowData.getLastName());

							if(	sipIdentity.contains("@")) {
								MCCallScreen.actionOutgoingCall(mActivity, isVideo,displayName,
										sipIdentity);
							}else {
								
								// Phone-number calls require the IPBX license to be enabled and
								// not expired, and they are audio only. Each failure shows a toast
								// and returns without finishing the activity.
								if (!MCLicenseManager.isIPBXEnabled()
										|| MCLicenseManager.isIPBXExpired()) {
									Toast.makeText(
											mActivity,
											mActivity
													.getString(R.string.ipbx_license_not_available),
											Toast.LENGTH_SHORT).show();
									return;
								}
								
								if(isVideo) {
									Toast.makeText(
											mActivity,
											mActivity
													.getString(R.string.video_call_error_message),
											Toast.LENGTH_SHORT).show();
									return;
								}else {
									MCCallScreen.actionOutgoingCall(mActivity, isVideo,displayName,
											listRowData.getPhoneNumber());
								}
								
							}
						
							// Reached only after a call was started, because both failure branches
							// return before this line.
							mActivity.finish();

						} else if (mContactType == 3) {
							if (!listRowData
											.getLastName()
											.contains(
													mActivity
															.getString(R.string.no_user_found))
									&& !listRowData
											.getLastName()
											.contains(
													mActivity
															.getString(R.string.err_msg_no_favorite_user))) {
								// Contact type 3 opens the popup of call and message actions
								// anchored above this row's name, unless it is a placeholder row.
								showContactActionPopup(mActivity,
										finalRowHolder, listRowData);
							}
						} else if (mContactType == 4) {
							// Contact type 4 starts a video visit call to the row, with a header
							// built from the session. The activity is not finished afterwards.
							String vVHeader = "";
							if (mVvSession != null) {
								vVHeader = createVideoVisitHeader(mVvSession);
								MCCallScreen.actionVideoVisitCall(
										MobileCare.app,
										listRowData.getFullName(),
										listRowData.getUserId(), vVHeader);
							}

						} else if (mContactType == 5) {
							if (!listRowData.getLastName().contains(
									mActivity.getString(R.string.no_user_found))
									&& !listRowData
											.getLastName()
											.contains(
													mActivity
															.getString(R.string.err_msg_no_favorite_user))) {
								// Contact type 5 broadcasts the recipient with the stored schedule
								// id and closes the activity; placeholder rows are ignored.
								Intent intent = new Intent(
										"occontact_name_from_list");
								intent.putExtra("recipient_id",
										listRowData.getUserId());
								intent.putExtra("oc_schedule_id",
										mOCScheduleId);

								LocalBroadcastManager.getInstance(
										mActivity)
										.sendBroadcast(intent);
								mActivity.finish();
							}
						
						} else if (mContactType == 8) {
							if (!listRowData.getLastName().contains(
									mActivity.getString(R.string.no_user_found))
									&& listRowData.getAddressType() != 6
									&& !listRowData
											.getLastName()
											.contains(
													mActivity
															.getString(R.string.err_msg_no_favorite_user))) {
								// Contact type 8 uses its own action name but the same recipient
								// extras as contact type 2; address type 6 rows get the
								// change-filter dialog instead.
								Intent intent = new Intent(
										"contact_name_from_message");
								intent.putExtra("recipient_id",
										listRowData.getUserId());
								intent.putExtra("contact_title",
										listRowData.getTitle());
								intent.putExtra("contact_fname",
										listRowData.getFirstName());
								intent.putExtra("contact_lname",
										listRowData.getLastName());
								intent.putExtra(
										"user_away_status",
										MCUtil.getUserAwayStatus(listRowData
												.getMCStatus()));

								intent.putExtra("user_sip_status",
										listRowData.getSipStatus());
								intent.putExtra("contact_type",
										mContactType);
								LocalBroadcastManager.getInstance(
										mActivity)
										.sendBroadcast(intent);
								mActivity.finish();

							} else if (listRowData.getAddressType() == 6) {
								showChangeFilterDialog();

							}

						} else if (mContactType == 10) {
							// Contact type 10 on tablets hands the row to the invitee callback as
							// a Contact. Only address type 6 rows pass their phone book type;
							// other rows pass null. isCovering007 rows get a toast instead.
							if (MobileCare.sIsTablet) {
								if (!listRowData.getLastName().contains(
										mActivity
												.getString(R.string.no_user_found))
										&& mInviteeSelectCallBack!= null) {
									
									if(listRowData.isCovering007()){
										Toast.makeText(	  mActivity,
														  mActivity
																  .getString(R.string.msg_virtual_user),
															 Toast.LENGTH_SHORT)
														  .show();
									}else {
										if (listRowData.getAddressType() == 6) {

											mInviteeSelectCallBack.onInviteeSelected(
													new Contact(
															listRowData.getUserId(),
															listRowData.getTitle(),
															listRowData.getFirstName(),
															listRowData.getLastName(),
															listRowData.getPhnBookType()));

										} else {
											mInviteeSelectCallBack
													.onInviteeSelected(new Contact(
															listRowData.getUserId(),
															listRowData.getTitle(),
															listRowData.getFirstName(),
															listRowData.getLastName(),
															null));
										}

									}
								}
							} else {
								// On phones, contact type 10 appends the row to the shared
								// editable list and broadcasts that whole list as addressList
								// before finishing. Earlier selections therefore travel along with
								// the tapped row.
								if (!listRowData.getLastName().contains(
										mActivity.getString(R.string.no_user_found))
										&& listRowData.getAddressType() != 6
										&& !listRowData
										.getLastName()
										.contains(
												mActivity
														.getString(R.string.err_msg_no_favorite_user))) {
									Intent intent = new Intent(
											"meeting_contact_name_from_list");
									ContactListFragment.selectedEditableContactList
											.add(listRowData);
									intent.putParcelableArrayListExtra(
											"addressList",
											ContactListFragment.selectedEditableContactList);
									LocalBroadcastManager.getInstance(
											mActivity)
											.sendBroadcast(intent);
									mActivity.finish();

								}

							}

						}
					}
				}

			}
		};
		// Rows whose string contact type is "1" get no tap handler except under contact types 0, 9
		// and 7. This matches bindView, which shows the not-supported text for them under the
		// other types.
		if (listRowData.getContactType() != null
				&& listRowData.getContactType().equals("1")
				&& mContactType != 0
				&& mContactType != 9
				&& mContactType != 7) {
			listRowHolder.contactRowParentLayout.setOnClickListener(null);
		} else {
			listRowHolder.contactRowParentLayout
					.setOnClickListener(contactListener);
		}
		// In checkbox mode, rows in either shared selection list get the selected background and
		// all others white. Rows in the non-editable list also lose their tap handler, so they
		// cannot be toggled off.
		if (checkBoxEnabled) {
			if (ContactListFragment.selectedEditableContactList.contains(listRowData)
					|| ContactListFragment.selectedNonEditableContactList.contains(listRowData)) {
				listRowHolder.contactRowParentLayout
						.setBackgroundColor(mActivity.getResources().getColor(
								R.color.background_selected));
			} else {
				listRowHolder.contactRowParentLayout.setBackgroundColor(mActivity.getResources().getColor(
								R.color.white));
			}
			if (ContactListFragment.selectedNonEditableContactList.contains(listRowData)) {
				listRowHolder.contactRowParentLayout.setOnClickListener(null);
			}
			if (MobileCare.sIsTablet) {
			}
		}

		// A one-shot tablet auto-selection on the first bind of position 0; clearing the flag
		// keeps later scrolls from re-reporting the focused row.
		if (MobileCare.sIsTablet && position == 0 && isFirstRunFirstContact) {
			showFirstContactDetail(mData
					.get(ContactListFragment.mListRowFocus - 1));
			isFirstRunFirstContact = false;
		}
		return vi;
	}
	/**
	 * An info dialog whose only button dismisses it. It is shown when a tapped address type 6 row
	 * cannot be used under contact types 2 or 8.
	 */
	private void showChangeFilterDialog(){
		final MCCustomDialog alertDialog = new MCCustomDialog(mActivity,MCCustomDialog.TYPE_INFO,
				false,R.string.change_pbFilter_title,R.string.change_pbFilter_text);
		alertDialog.setConfirmationText(R.string.ok);
		alertDialog.setOnConfirmationListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
			}

		});
		alertDialog.show();
	}

	private void setUpContextActionBar() {

	}

	private Drawable oldCompoundDrawable, oldBackgroundDrawable;
	private int currentWidth;
	private String oldText;

	/**
	 * Holds the latest listener created in getView; rows keep their own references, so replacing
	 * this field does not change rows that are already bound.
	 */
	private View.OnClickListener contactListener;
	/**
	 * Final, so every constructor must assign it; all of them take the same getInstance() object.
	 */
	private final UserAvtarDownloader userAvtarDownloader;

	/**
	 * Builds a pipe-delimited header of eleven fields: visit id, patient name, age, gender,
	 * complaint, temperature, heart rate, blood pressure, height, weight and location. For
	 * example, values a to k give "a|b|c|d|e|f|g|h|i|j|k". A null session gives an empty string.
	 */
	private String createVideoVisitHeader(VideoVisitSession vvSession) {

		StringBuilder vvHeader = new StringBuilder();
		if (vvSession != null) {

			vvHeader.append(vvSession.getVVid());
			vvHeader.append("|");

			TeleMedicine teleMedicine = vvSession.getTeleMedicine();
			vvHeader.append(teleMedicine.getPatientName());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getPatientAge());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getPatientGender());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getComplaint());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getTemperature());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getHeartRate());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getBloodPressure());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getHeight());
			vvHeader.append("|");

			vvHeader.append(teleMedicine.getWeight());
			vvHeader.append("|");

			vvHeader.append(vvSession.getTCCLocation());

		}

		return vvHeader.toString();
	}

	/**
	 * Shows a focusable popup above the tapped row's name. Each icon dismisses the popup first and
	 * then runs its action. The message icon is always shown, the video icon only when video is
	 * licensed and not expired, and the group icon only when isOnlyPatient is set.
	 */
	private void showContactActionPopup(Activity activity,
			MyContactListHolder holder, final Address contact) {

		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View popupView = layoutInflater.inflate(
				R.layout.contact_action_popup, null);

		final PopupWindow contactActionPopup = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		contactActionPopup.setBackgroundDrawable(new BitmapDrawable());
		contactActionPopup.setOutsideTouchable(true);
		// place the popup above the contact name of the tapped row
		final int[] popupXYPos = new int[2];
		// The popup goes to the name's window position moved up by two and a half name heights in
		// integer math; a height of 40 moves it up 100, and 41 moves it up 102.
		holder.contactFullName.getLocationInWindow(popupXYPos);
		final int height = holder.contactFullName.getHeight();
		popupXYPos[1] = popupXYPos[1] - 2 * height - (height / 2);
		int xPos = popupXYPos[0];
		int yPos = popupXYPos[1];
		contactActionPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, xPos,
				yPos);

		ImageView contactAudioCallIcon = (ImageView) popupView
				.findViewById(R.id.ic_audio_call);
		ImageView contactVideoCallIcon = (ImageView) popupView
				.findViewById(R.id.ic_video_call);
		ImageView contactMessageIcon = (ImageView) popupView
				.findViewById(R.id.ic_message);
		ImageView contactGroupMessageIcon = (ImageView) popupView
				.findViewById(R.id.ic_grp_msg);
		final ImageView separator1 = (ImageView) popupView
				.findViewById(R.id.ic_separator1);
		final ImageView separator2 = (ImageView) popupView
				.findViewById(R.id.ic_separator2);
		ImageView separator3 = (ImageView) popupView
				.findViewById(R.id.ic_separator3);
		contactMessageIcon.setVisibility(View.VISIBLE);
		separator2.setVisibility(View.VISIBLE);
		if (MCLicenseManager.isVideoEnabled()
				&& !MCLicenseManager.isVideoExpired()) {
			contactVideoCallIcon.setVisibility(View.VISIBLE);
			separator1.setVisibility(View.VISIBLE);
		}
		if (isOnlyPatient) {
			separator3.setVisibility(View.VISIBLE);
			contactGroupMessageIcon.setVisibility(View.VISIBLE);
		} else {
			separator3.setVisibility(View.GONE);
			contactGroupMessageIcon.setVisibility(View.GONE);
		}
		// Both call actions refuse login device type 1 while web calling is off. Otherwise they
		// build a report header from the stored fields, clear the contact preference and place the
		// call to the row's user id.
		contactAudioCallIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				contactActionPopup.dismiss();
				if (contact.getLoginDeviceType() == 1
						&& !MCController.getInstance().isWebCallingEnabled()) {
					Toast.makeText(mActivity, R.string.msg_we_calling_enabled,
							Toast.LENGTH_SHORT).show();
					return;
				}
				String chartReportHeader = EChartReportAttachment
						.getReportAttachmentHeader(mPatientId, mPatientMRN,
								mPatientName, mReportId, mReportName,
								mLAbResultId, mOrderType, mOrderNumber,
								mVisiDevice);
				MCUtil.removeContactPreference(mActivity);
				MCCallScreen
						.actionOutgoingCallWithAttachment(mActivity, false,
								contact.getFullName(), contact.getUserId(),
								chartReportHeader);

			}
		});

		contactVideoCallIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				contactActionPopup.dismiss();
				if (contact.getLoginDeviceType() == 1
						&& !MCController.getInstance().isWebCallingEnabled()) {
					Toast.makeText(mActivity, R.string.msg_we_calling_enabled,
							Toast.LENGTH_SHORT).show();
					return;
				}

				String chartReportHeader = EChartReportAttachment
						.getReportAttachmentHeader(mPatientId, mPatientMRN,
								mPatientName, mReportId, mReportName,
								mLAbResultId, mOrderType, mOrderNumber,
								mVisiDevice);
				MCUtil.removeContactPreference(mActivity);
				MCCallScreen.actionOutgoingCallWithAttachment(mActivity, true,
						contact.getFullName(), contact.getUserId(),
						chartReportHeader);

			}
		});

		// Rejects messaging yourself and composing during a call. It then opens a compose screen
		// for this contact with an attachment built from the stored patient and report fields.
		contactMessageIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				contactActionPopup.dismiss();
				if (MobileCare.getAppUser().getUserId()
						.equalsIgnoreCase(contact.getUserId())) {
					Toast.makeText(mActivity, R.string.err_msg_message_self,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (MCController.getInstance().isCallMode()) {

					Toast.makeText(mActivity,
							R.string.patient_warning_during_call,
							Toast.LENGTH_SHORT).show();
					return;
				}
				EChartReportAttachment eChartReportAttachment = new EChartReportAttachment(
						mPatientId, mPatientMRN, mPatientName, mReportId,
						mReportName, mLAbResultId, mOrderType, mOrderNumber,
						mVisiDevice);
				MCUtil.removeContactPreference(mActivity);
				MCConversationScreen.actionComposeWithEChartAttachment(
						mActivity, contact.getUserId(), contact.getTitle(),
						contact.getFirstName(), contact.getLastName(), false,
						MCUtil.getUserAwayStatus(contact.getMCStatus()),
						eChartReportAttachment);

			}
		});
		// Group messaging addresses every row in mData, not just the tapped one. It is refused
		// during a call, and the recipients are collected into a map keyed by user id before the
		// compose screen opens.
		contactGroupMessageIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				contactActionPopup.dismiss();

				if (MCController.getInstance().isCallMode()) {

					Toast.makeText(mActivity,
							R.string.patient_warning_during_call,
							Toast.LENGTH_SHORT).show();
					return;
				}

				recipientMap = new HashMap<String, Contact>();
				for (Address recipientContact : mData) {
					recipientMap.put(recipientContact.getUserId(),
							new Contact(recipientContact.getUserId(),
									recipientContact.getTitle(),
									recipientContact.getFirstName(),
									recipientContact.getLastName()));
				}
				ParcelableMap parcelableRecipientMap = new ParcelableMap<Contact>(
						recipientMap);
				EChartReportAttachment eChartReportAttachment = new EChartReportAttachment(
						mPatientId, mPatientMRN, mPatientName, mReportId,
						mReportName, mLAbResultId, mOrderType, mOrderNumber,
						mVisiDevice);
				MCUtil.removeContactPreference(mActivity);
				// A single-entry map is checked against the tapped contact. If that contact is the
				// current user, a toast is shown instead of opening compose.
				if (recipientMap.size() == 1) {
					if (MobileCare.getAppUser().getUserId()
							.equalsIgnoreCase(contact.getUserId())) {
						Toast.makeText(mActivity,
								R.string.err_msg_message_self,
								Toast.LENGTH_SHORT).show();
					} else {
						MCConversationScreen
								.actionComposeWithEChartAttachment(mActivity,
										parcelableRecipientMap, false, MCUtil
												.getUserAwayStatus(contact
														.getMCStatus()),
										eChartReportAttachment);
					}

				} else {
					// With several recipients, the current user's id is removed (compared
					// case-insensitively). For rows {me, A, B}, two remain and away status 1 is
					// passed; for {me, A}, only A remains and A's status is used.
					Iterator<String> recipientIterator = recipientMap.keySet()
							.iterator();
					while (recipientIterator.hasNext()) {
						String userId = recipientIterator.next();
						if (MobileCare.getAppUser().getUserId()
								.equalsIgnoreCase(userId)) {
							recipientIterator.remove();
						}
					}
					if (recipientMap.size() == 1) {
						String userId = recipientMap.keySet().iterator()
								.next();

						MCConversationScreen.actionComposeWithEChartAttachment(
								mActivity,
								parcelableRecipientMap,
								false,
								MCUtil.getUserAwayStatus(recipientMap.get(
										userId).getMCStatus()),
								eChartReportAttachment);
					} else {
						MCConversationScreen.actionComposeWithEChartAttachment(
								mActivity, parcelableRecipientMap, false,
								1,
								eChartReportAttachment);
					}
				}

			}
		});

	}

	/**
	 * Fills one row. isCovering007 rows show the User007 name and department with the placeholder
	 * avatar and hide the status area. Placeholder rows hide everything except the name. Address
	 * type 6 rows show phone details and a phone book photo. Any other row shows its avatar, role,
	 * status icons, department styling and labels.
	 */
	private void bindView(MyContactListHolder rowHolder, int position,
			Address listRowData) {

		if (listRowData.isCovering007()) {
			User007 user007 = listRowData.getUser007();
			rowHolder.profilePic.setImageResource(R.drawable.avatar);
			rowHolder.contactFullName.setText(MCUtil.formatName("",
					user007.getFirstName(), user007.getLastName()));
			rowHolder.role.setText(user007.getDepartment());
			rowHolder.userLink.setVisibility(View.VISIBLE);
			rowHolder.mcFavorite.setVisibility(View.GONE);
			// The favourite icon appears when any label is named exactly "Favorite"; the
			// comparison is case-sensitive.
			if (listRowData.getLabelList() != null
					&& listRowData.getLabelList().size() > 0) {
				for (ContactLabel label : listRowData.getLabelList()) {
					if (label.getLabelName().equals(
							"Favorite")) {
						rowHolder.mcFavorite.setVisibility(View.VISIBLE);
						break;
					}
				}

			}

			rowHolder.contactRightLayout.setVisibility(View.GONE);

		} else {

			rowHolder.userLink.setVisibility(View.GONE);
			rowHolder.contactRightLayout.setVisibility(View.VISIBLE);

			String name = MCUtil.formatName(listRowData.getTitle(),
					listRowData.getFirstName(), listRowData.getLastName());
			rowHolder.contactFullName.setText(name);
			// Placeholder rows keep only their name text; the return skips every later step,
			// including avatar download and the status switches.
			if (listRowData.getLastName() != null) {
				if (listRowData.getLastName().contains(
						mActivity.getString(R.string.err_msg_no_favorite_user))
						|| listRowData.getLastName().contains(
								mActivity
										.getString(R.string.no_user_found))) {
					rowHolder.profilePic.setVisibility(View.GONE);
					rowHolder.mcStatusPic.setVisibility(View.GONE);
					rowHolder.clientTypeView.setVisibility(View.GONE);
					rowHolder.role.setVisibility(View.GONE);
					rowHolder.contactOnCallPic.setVisibility(View.GONE);
					rowHolder.mcFavorite.setVisibility(View.GONE);
					rowHolder.contactDepartment.setVisibility(View.GONE);
					return;
				} else {
					rowHolder.contactFullName.setMaxLines(1);
				}

			}
			// Address type 6 rows show the phone number type joined directly to the number, e.g.
			// "T" and "N" give "TN". A null, empty or literal "null" type shows the number alone.
			if (listRowData.getAddressType() == 6) {
				String phoneNumberType = listRowData.getPhoneNumberType();
				if (phoneNumberType != null && phoneNumberType.length() > 0
						&& !phoneNumberType.equalsIgnoreCase("null")) {
					rowHolder.role.setText(phoneNumberType
							+ listRowData.getPhoneNumber());
				} else {
					rowHolder.role.setText(listRowData.getPhoneNumber());
				}
				MCPBController.getInstance().loadContactPhoto(mActivity,
						listRowData.getPhnBookType(),
						listRowData.getPhoneContactPhotoUri(),
						rowHolder.profilePic, name);
				rowHolder.mcStatusPic
						.setImageResource(R.drawable.secure_msg);
				rowHolder.clientTypeView.setVisibility(View.GONE);
				rowHolder.role.setVisibility(View.VISIBLE);
				rowHolder.contactOnCallPic.setVisibility(View.INVISIBLE);
				rowHolder.mcFavorite.setVisibility(View.GONE);
				rowHolder.contactDepartment.setVisibility(View.GONE);

			} else {

				// The avatar is requested by user id and last-update time, so the downloader can
				// tell when a cached picture is out of date.
				if (listRowData.getUserId() != null) {
					userAvtarDownloader.downloadUserAvtar(listRowData.getUserId(),
							listRowData.getAvtarLastUpdatedTime(),
							rowHolder.profilePic, name);
				}
				// In unify mode the role is hidden. Otherwise a role that is non-blank and not
				// "null" is shown; under contact type 3 the clinician type is appended, e.g. "R"
				// and "C" give "R | C".
				if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
					rowHolder.role.setVisibility(View.INVISIBLE);
				} else if (listRowData.getRole() != null
						&& listRowData.getRole().trim().length() > 0
						&& !listRowData.getRole().equals("null")) {
					rowHolder.role.setVisibility(View.VISIBLE);
					rowHolder.role.setText(listRowData.getRole());
					if (mContactType == 3
							&& listRowData.getClinitianType() != null
							&& !listRowData.getClinitianType()
									.equalsIgnoreCase("null")) {
						rowHolder.role.setText(listRowData.getRole() + " | "
								+ listRowData.getClinitianType());
					}
				} else {
					rowHolder.role.setVisibility(View.GONE);
					if (mContactType == 3
							&& listRowData.getClinitianType() != null
							&& !listRowData.getClinitianType()
									.equalsIgnoreCase("null")) {
						rowHolder.role.setText(listRowData.getClinitianType());
						rowHolder.role.setVisibility(View.VISIBLE);
					}
				}
				// The status icon follows the status code: 1 gets call_on (away_gray in unify
				// mode) and the client type in green, 2 gets red_busy and the client type in red,
				// and 0, 3 and 4 get away_gray. Any other value leaves the icon as it was.
				switch (listRowData.getMCStatus()) {
				case 1:

					if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
						rowHolder.mcStatusPic
								.setImageResource(R.drawable.away_gray);
					} else {
						rowHolder.mcStatusPic
								.setImageResource(R.drawable.call_on);
					}
					rowHolder.clientTypeView.setVisibility(View.GONE);
					MCUtil.setUserClientType(
							mActivity,
							rowHolder.clientTypeView,
							listRowData.getLoginDeviceType(),
							mActivity.getResources()
									.getColor(R.color.green));

					break;
				case 0:
					rowHolder.mcStatusPic
							.setImageResource(R.drawable.away_gray);
					rowHolder.clientTypeView.setVisibility(View.GONE);
					break;
				case 2:

					rowHolder.mcStatusPic
							.setImageResource(R.drawable.red_busy);
					rowHolder.clientTypeView.setVisibility(View.GONE);
					MCUtil.setUserClientType(
							mActivity,
							rowHolder.clientTypeView,
							listRowData.getLoginDeviceType(),
							mActivity.getResources().getColor(R.color.red));
					break;

				case 3:
				case 4:
					rowHolder.mcStatusPic
							.setImageResource(R.drawable.away_gray);
					rowHolder.clientTypeView.setVisibility(View.GONE);
					break;

				}
				// On-call status 1 shows the online icon and 0 hides it; any other value leaves
				// the view's visibility unchanged.
				switch (listRowData.getOnCallStatus()) {
				case 1:
					rowHolder.contactOnCallPic
							.setImageResource(R.drawable.online_icon);
					rowHolder.contactOnCallPic.setVisibility(View.VISIBLE);
					break;
				case 0:
					rowHolder.contactOnCallPic.setVisibility(View.GONE);
					break;
				}
				// A row with string contact type "1" gets the department icon. Under contact types
				// 0, 9 and 7 it keeps normal text with no role. Under other types it is greyed out
				// and its role reads as not supported, matching the missing tap handler in
				// getView.
				if (listRowData.getContactType() != null
						&& listRowData.getContactType().equals("1")) {
					rowHolder.mcStatusPic
							.setImageResource(R.drawable.ic_action_department);
					rowHolder.clientTypeView.setVisibility(View.GONE);

					if (mContactType == 0
							|| mContactType == 9
							|| mContactType == 7) {
						rowHolder.contactFullName
								.setTextColor(mActivity
										.getResources()
										.getColor(
												android.R.color.secondary_text_light));
						rowHolder.role.setVisibility(View.GONE);
					} else {
						rowHolder.contactFullName.setTextColor(mActivity
								.getResources().getColor(R.color.away_gray));
						rowHolder.role.setVisibility(View.VISIBLE);
						rowHolder.role
								.setText(R.string.dept_contact_not_supported);
					}
				} else {
					rowHolder.contactFullName.setTextColor(mActivity
							.getResources().getColor(
									android.R.color.secondary_text_light));
				}
				// The favourite icon is hidden first so a recycled row does not carry it over;
				// setContactLabel shows it again if the row has the label.
				rowHolder.mcFavorite.setVisibility(View.GONE);
				setContactLabel(rowHolder, listRowData.getLabelList(),
						listRowData.getDepartment());
				// The department text is filled only in the MC app mode, and only for rows whose
				// contact type is not "1"; those rows have the department view hidden.
				if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
					if (!listRowData.getContactType().equalsIgnoreCase("1")) {
						rowHolder.contactDepartment.setText(listRowData
								.getDepartment());
					} else {
						rowHolder.contactDepartment.setVisibility(View.GONE);
					}
				}
			}

		}

	}

	private void setContactLabel(MyContactListHolder rowHolder,
			ArrayList<ContactLabel> labelList, String department) {

		// Shows the favourite icon if any label is named exactly "Favorite". A null or empty label
		// list leaves the icon as bindView set it.
		if (labelList != null && labelList.size() > 0) {
			for (ContactLabel label : labelList) {

				if (label.getLabelName().equals("Favorite")) {
					rowHolder.mcFavorite.setVisibility(View.VISIBLE);
				}

			}

		}

	}

	/**
	 * Looks up every row view once and stores the holder as the row's tag, so getView can reuse it
	 * when the row is recycled.
	 */
	private void initializeView(MyContactListHolder viewHolder, View rowView) {
		viewHolder.profilePic = (ImageView) rowView
				.findViewById(R.id.contact_list_profile_icon);
		viewHolder.userLink = (ImageView) rowView.findViewById(R.id.user_link);
		viewHolder.contactFullName = (TextView) rowView
				.findViewById(R.id.contact_full_name);
		viewHolder.role = (TextView) rowView.findViewById(R.id.contact_role);
		viewHolder.contactDepartment = (TextView) rowView
				.findViewById(R.id.contact_department);

		viewHolder.mcStatusPic = (ImageView) rowView
				.findViewById(R.id.msg_status_icon);
		viewHolder.clientTypeView = (TextView)rowView.findViewById(R.id.contact_client_type);
		viewHolder.contactOnCallPic = (ImageView) rowView
				.findViewById(R.id.call_status_icon);
		viewHolder.contactRowParentLayout = (LinearLayout) rowView
				.findViewById(R.id.contact_row_parent_layout);
		viewHolder.contactRightLayout = (LinearLayout) rowView
				.findViewById(R.id.status_icon_layout);
		viewHolder.mcFavorite = (ImageView) rowView
				.findViewById(R.id.fav_status);

		rowView.setTag(viewHolder);

	}

	/**
	 * Returns the live list, so changes made by the caller show up in this adapter after the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<Address> getmData() {
		return mData;
	}

	/**
	 * Takes effect the next time the action popup is opened; popups already on screen are not
	 * changed.
	 */
	public void setIsOnlyPatientFlag(boolean isOnlyPatient) {

		this.isOnlyPatient = isOnlyPatient;

	}

}
