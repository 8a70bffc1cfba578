/*
 * Adapts a list of notification records into rows for a list view on the home screen fragment, and
 * sends row taps to the screen that matches each record. getView reuses or inflates a row and
 * caches its child views in a holder. bindView then fills the row: it looks up the thread's
 * recipients to tell one-to-one from group threads, picks the avatar path, sets status icons and
 * applies styling per notification type. Tapping the row body opens the matching screen, then asks
 * the fragment to remove that entry. Tapping the avatar opens contact details on phones only.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCNotificationDetails;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertScreen;
import com.fenranex.aconyx.mc.view.MCBroadcastList;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCCallLogDetail;
import com.fenranex.aconyx.mc.view.MCCallLogScreen;
import com.fenranex.aconyx.mc.view.MCContactDetail;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.MCMessageRecipientsScreen;
import com.fenranex.aconyx.mc.view.MCOnCallPending;
import com.fenranex.aconyx.mc.view.fragments.HomeScreenFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTAlertContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTOnCallContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.chat.ChatUtil;
import com.fenranex.aconyx.mcf.groupPolicy.GroupPolicy;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * ListAdapter class to display notification list
 */
public class MCNotificationAdapter extends BaseAdapter {
	/**
	 * Taken from the fragment when the adapter is built, so the fragment must already be attached;
	 * a null activity would fail on the getSystemService call right after.
	 */
	private final Activity mActivity;
	/**
	 * Notified after a row tap so it can drop the tapped entry from its own notification list.
	 */
	private HomeScreenFragment fragment;
	/**
	 * The same list object the fragment passed in, held by reference and not copied. Removals the
	 * fragment makes are seen here, and both getCount and the click handlers read it.
	 */
	private final ArrayList<MCNotificationDetails> mNotificationList;
	private LayoutInflater inflater;

	/**
	 * Shared singletons that load avatars into an ImageView. The user downloader serves staff ids,
	 * and the patient downloader serves notification types 4 and 5.
	 */
	private final UserAvtarDownloader userAvtarDownloader;
	private final MCPatientAvatarDownloader patientAvtarDownloader;

	public MCNotificationAdapter(HomeScreenFragment fragment, ArrayList<MCNotificationDetails> list) {
		this.fragment = fragment;
		this.mNotificationList = list;
		this.mActivity = fragment.getActivity();
		this.inflater = (LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		userAvtarDownloader = UserAvtarDownloader.getInstance();
		patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return mNotificationList == null ? 0 : mNotificationList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the notification record; code that
		// needs the record reads mNotificationList at that index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The app mode is only checked when a new row is inflated; a recycled row keeps the layout
		// it was first inflated with.
		if (convertView == null) {
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
				convertView = inflater.inflate(R.layout.notification_list_row_unify, null);
			} else {
				convertView = inflater.inflate(R.layout.notification_list_row, null);
			}
		}

		// initializeView stores the holder as the view's tag, so a recycled row already has one
		// and skips the findViewById lookups.
		MCStaticClasses.NotificationListHolder holder = (MCStaticClasses.NotificationListHolder) convertView.getTag();

		if (holder == null) {
			holder = new MCStaticClasses.NotificationListHolder();
			initializeView(holder, convertView);
		}

		// The position must be within the list's current size. getCount and this lookup read the
		// same list, so a list that shrinks between the two calls would throw here.
		MCNotificationDetails pendingDataItem = mNotificationList.get(position);

		bindView(holder, pendingDataItem, position);

		return convertView;
	}

	/**
	 * Every view in the holder may still carry state from the row it showed before, so each case
	 * sets the visibility, text and images it depends on. Nothing fixes the order of the steps
	 * except the type switch, which runs after the avatar is drawn so that group and policy icons
	 * can replace it.
	 */
	private void bindView(MCStaticClasses.NotificationListHolder holder, MCNotificationDetails pendingDataItem,
						  final int position) {
		boolean isGroup = false;
		
		// Reset on every bind because types 1, 2, 4 and 5 can show the criticality icon and type 5
		// hides the type icon; a recycled row would otherwise keep them.
		holder.notificationCriticality.setVisibility(View.GONE);
		holder.notificationTypeIcon.setVisibility(View.VISIBLE);
		holder.notificationUnseenCount.setText(String.valueOf(pendingDataItem.getUnseenCount()));
		
		holder.notificationText.setText(pendingDataItem.getMessageText());
		
		holder.notificationTime.setText(MCUtil.getRelativeTime(mActivity.getBaseContext(), pendingDataItem.getNotificationTime()));
		
		//get all the recepients to check whether this is single chat / grp chat
        ArrayList<Contact> recipients = new ArrayList<Contact>();
		// If storage is unavailable, the error is printed and the empty list created above is
		// kept, so the row is treated as a one-to-one thread.
		try {
			recipients = MobileCare.getMCStorage().fetchRecipientDetails(pendingDataItem.getMessageThreadId());
		} catch (UnavailableStorageException e) {
			
			e.printStackTrace();
		}

		// More than one recipient marks a group thread. For example, 3 recipients give isGroup
		// true, 1 gives false, and a null or empty result leaves it false.
		if(recipients != null && recipients.size() != 0) {
			isGroup = recipients.size() == 1 ? false : true;
		}

		// Types 4 and 5 always get the patient avatar and no status icons. Other types load a
		// personal avatar only for one-to-one threads and then set presence icons; the group
		// avatar for those is set later inside the switch.
		if (pendingDataItem.getNotificationType() == 4 || pendingDataItem.getNotificationType() == 5) {
			displayPatientAvtar(holder, pendingDataItem);
			holder.msgStatusPic.setVisibility(View.GONE);
			holder.onCallStatusPic.setVisibility(View.GONE);
		} else {
			if (!isGroup) {
				displayAvtar(holder, pendingDataItem);
			}
			updateStatusIcons(holder, pendingDataItem);
		}

		switch (pendingDataItem.getNotificationType()) {
			case 1:
				holder.notificationTypeIcon.setImageResource(R.drawable.ic_action_trending_up_red);
				holder.notificationText.setVisibility(View.VISIBLE);
				holder.notificationType.setVisibility(View.VISIBLE);
				holder.notificationTime.setVisibility(View.GONE);
				holder.senderName.setText(MCUtil.formatName(pendingDataItem.getSenderTitle(),
                        pendingDataItem.getSenderFirstName(), pendingDataItem.getSenderLastName()));
				holder.senderName.setTextColor(mActivity.getResources().getColor(R.color.orange));
				holder.notificationUnseenCount.setBackgroundResource(R.drawable.orange_circle);

				// The criticality marker appears only when the value equals CRITICAL or URGENT,
				// ignoring case; a null criticality is checked first and leaves the marker hidden.
				if((pendingDataItem.getCriticality() != null) && (pendingDataItem.getCriticality().equalsIgnoreCase("CRITICAL") || pendingDataItem.getCriticality().equalsIgnoreCase("URGENT"))) {
					holder.notificationCriticality.setVisibility(View.VISIBLE);
				}
				
				// The group avatar and the " : Group" suffix are applied after the formatted
				// sender name, so for a 3-recipient thread the row reads as the sender's name
				// followed by " : Group".
				if(isGroup) {
					holder.msgStatusPic.setVisibility(View.GONE);
					holder.senderPic.setImageResource(R.drawable.avatar_group_tmp);
					holder.senderName.setText(holder.senderName.getText().toString()+" : Group");
				}
				
				// A group object takes priority over the suffix above and replaces the name
				// entirely. The empty-string concatenation turns a null group name into the text
				// "null".
				if(pendingDataItem.getGroup()!=null){
					holder.msgStatusPic.setVisibility(View.GONE);
					holder.senderName.setText(""+ pendingDataItem.getGroup().getGroupName());
					
				}

		//for display group policy on new screen
		if (pendingDataItem.getGroup() != null) {

			// Runs after the group avatar was set, so a matching policy id (compared ignoring
			// case) replaces that avatar with the reply, broadcast or two-way policy icon. Any
			// other policy id keeps whatever avatar was already shown.
			if (pendingDataItem.getGroup().getPolicyId()
					.equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
				holder.senderPic
						.setImageResource(R.drawable.ic_reply_policy);
			}else if (pendingDataItem.getGroup().getPolicyId()
					.equalsIgnoreCase(GroupPolicy.BROADCAST.getId())) {

				holder.senderPic
						.setImageResource(R.drawable.ic_broadcast_policy);
			}
			else if (pendingDataItem.getGroup().getPolicyId()
					.equalsIgnoreCase(GroupPolicy.TWO_WAY.getId())) {

				holder.senderPic
						.setImageResource(R.drawable.ic_two_way_policy);
			}
		}
				break;
			case 2:
                holder.notificationTypeIcon.setImageResource(R.drawable.ic_msg_notification_grey);
                holder.notificationText.setVisibility(View.VISIBLE);
                holder.notificationType.setVisibility(View.GONE);
                holder.notificationTime.setVisibility(View.GONE);
                holder.senderName.setText(MCUtil.formatName(pendingDataItem.getSenderTitle(),
                        pendingDataItem.getSenderFirstName(), pendingDataItem.getSenderLastName()));
                holder.senderName.setTextColor(mActivity.getResources().getColor(R.color.orange));
                holder.notificationUnseenCount.setBackgroundResource(R.drawable.orange_circle);

                if((pendingDataItem.getCriticality() != null) && (pendingDataItem.getCriticality().equalsIgnoreCase("CRITICAL") || pendingDataItem.getCriticality().equalsIgnoreCase("URGENT"))) {
                    holder.notificationCriticality.setVisibility(View.VISIBLE);
                }


                // A thread id containing "_broadcast_" marks a broadcast thread. Its status badge
                // is replaced by the incoming-broadcast image, and the on-call and client-type
                // views are hidden.
                if(pendingDataItem.getMessageThreadId() != null && pendingDataItem.getMessageThreadId().contains("_broadcast_")){
                    holder.msgStatusPic.setBackgroundResource(R.drawable.broadcast_in);
                    holder.onCallStatusPic.setVisibility(View.GONE);
                    holder.clientType.setVisibility(View.GONE);
                }

                if(isGroup) {
                    holder.msgStatusPic.setVisibility(View.GONE);
                    holder.senderPic.setImageResource(R.drawable.avatar_group_tmp);
                    holder.senderName.setText(holder.senderName.getText().toString()+" : Group");
                }

                if(pendingDataItem.getGroup()!=null){
                    // As in type 1, a group name replaces the sender name and any " : Group"
                    // suffix added just above.
                    holder.senderName.setText(""+ pendingDataItem.getGroup().getGroupName());

                }
		//for display group policy on new screen
		if (pendingDataItem.getGroup() != null) {

			// Same policy icon selection as in type 1, applied after the group avatar so the
			// policy icon wins when the id matches.
			if (pendingDataItem.getGroup().getPolicyId()
					.equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
				holder.senderPic
						.setImageResource(R.drawable.ic_reply_policy);
			}else if (pendingDataItem.getGroup().getPolicyId()
					.equalsIgnoreCase(GroupPolicy.BROADCAST.getId())) {

				holder.senderPic
						.setImageResource(R.drawable.ic_broadcast_policy);
			}
			else if (pendingDataItem.getGroup().getPolicyId()
					.equalsIgnoreCase(GroupPolicy.TWO_WAY.getId())) {

				holder.senderPic
						.setImageResource(R.drawable.ic_two_way_policy);
			}
		}
                break;
			case 3:
				holder.notificationTypeIcon.setImageResource(R.drawable.ic_call_contact_grey);
				// Missed-call rows hide the message text and show a fixed label with the relative
				// time instead.
				holder.notificationText.setVisibility(View.GONE);
				holder.notificationType.setText(mActivity.getString(R.string.lbl_missed_call));
				holder.notificationType.setVisibility(View.VISIBLE);
				holder.notificationTime.setVisibility(View.VISIBLE);
				holder.senderName.setTextColor(mActivity.getResources().getColor(R.color.black));
				// A sender id containing "@" is treated as a user account and shown by formatted
				// name. Any other id is a raw number and is shown as is, with both status icons
				// hidden because the number has no presence to show.
				if (pendingDataItem.getSenderId().contains("@"))
					holder.senderName.setText(MCUtil.formatName(pendingDataItem.getSenderTitle(),
                            pendingDataItem.getSenderFirstName(), pendingDataItem.getSenderLastName()));
				else {
					holder.senderName.setText(pendingDataItem.getSenderId());
					holder.msgStatusPic.setVisibility(View.GONE);
					holder.onCallStatusPic.setVisibility(View.GONE);
				}
				holder.notificationUnseenCount.setBackgroundResource(R.drawable.ic_missed_call_count);
				break;
			case 4:
				holder.notificationTypeIcon.setImageResource(R.drawable.ic_action_trending_up_red);
				holder.notificationText.setVisibility(View.VISIBLE);
				holder.notificationType.setVisibility(View.VISIBLE);
				holder.notificationTime.setVisibility(View.GONE);
				holder.senderName.setText(MCUtil.formatName(pendingDataItem.getSenderTitle(),
                        pendingDataItem.getSenderFirstName(), pendingDataItem.getSenderLastName()));
				holder.senderName.setTextColor(mActivity.getResources().getColor(R.color.black));
                holder.notificationUnseenCount.setBackgroundResource(R.drawable.ic_missed_call_count);
                // Unlike type 1, the criticality icon is always shown here and its color is chosen
                // from the value: CRITICAL red, ABNORMAL orange, and anything else green. The
                // comparisons ignore case.
                holder.notificationCriticality.setVisibility(View.VISIBLE);
                if (pendingDataItem.getCriticality().equalsIgnoreCase("CRITICAL"))
                    holder.notificationCriticality.setImageResource(R.drawable.ic_alert_warning_red);
                else if (pendingDataItem.getCriticality().equalsIgnoreCase("ABNORMAL"))
                    holder.notificationCriticality.setImageResource(R.drawable.ic_alert_warning_orange);
                else
                    holder.notificationCriticality.setImageResource(R.drawable.ic_alert_warning_green);

				break;
			case 5:
                holder.notificationTypeIcon.setVisibility(View.GONE);
                holder.notificationText.setVisibility(View.VISIBLE);
                holder.notificationType.setVisibility(View.GONE);
                holder.notificationTime.setVisibility(View.GONE);
                // A trailing comma from formatName is dropped. For example, "Smith, " trims to
                // "Smith," (length 6), and substring(0, 5) gives "Smith". The cut index comes from
                // the trimmed length, so leading spaces would shift it.
                String Name = MCUtil.formatName(pendingDataItem.getSenderTitle(),
                        pendingDataItem.getSenderFirstName(), pendingDataItem.getSenderLastName());
                if(Name.trim().endsWith(","))
                    Name = Name.substring(0, Name.trim().length()-1);
                holder.senderName.setText(Name);

                // An avatar update time of 0 replaces the image set by displayPatientAvtar with a
                // drawable built from the name; this runs after that call, so it wins.
                if (pendingDataItem.getPatientAvatarUpdatedTime() == 0)
                {
                    holder.senderPic.setImageDrawable(MCUtil.getTextDrawable(mActivity,Name));
                }
                holder.senderName.setTextColor(mActivity.getResources().getColor(R.color.black));
                // The unseen-count badge color follows the unread alert criticality: 2 uses the
                // unread-count drawable, 1 uses orange, and any other value uses green.
                if(pendingDataItem.getUnReadAlertsCriticality() == 2)
                    holder.notificationUnseenCount.setBackgroundResource(R.drawable.ic_message_unread__count);
                else if(pendingDataItem.getUnReadAlertsCriticality() == 1)
                    holder.notificationUnseenCount.setBackgroundResource(R.drawable.alert_orange);
                else
                    holder.notificationUnseenCount.setBackgroundResource(R.drawable.alert_green);

                holder.notificationCriticality.setVisibility(View.VISIBLE);
                if(pendingDataItem.getCriticality().equalsIgnoreCase("CRITICAL"))
                    holder.notificationCriticality.setImageResource(R.drawable.ic_alert_warning_red);
                else if(pendingDataItem.getCriticality().equalsIgnoreCase("ABNORMAL")) {

                    holder.notificationCriticality.setImageResource(R.drawable.ic_alert_warning_orange);
                }
                else {
                    holder.notificationCriticality.setImageResource(R.drawable.ic_alert_warning_green);
                }
                // A sender first name that contains the aionex string resource hides the
                // criticality icon again after it was made visible above.
                if (pendingDataItem.getSenderFirstName().contains(mActivity.getString(R.string.aionex)))
                    holder.notificationCriticality.setVisibility(View.GONE);
				break;
			case 6:
                holder.notificationTypeIcon.setImageResource(R.drawable.ic_msg_notification_grey);
                holder.notificationText.setVisibility(View.VISIBLE);
                holder.notificationType.setVisibility(View.GONE);
                holder.notificationTime.setVisibility(View.GONE);
                holder.senderName.setText(MCUtil.formatName(pendingDataItem.getSenderTitle(),
                        pendingDataItem.getSenderFirstName(), pendingDataItem.getSenderLastName()));
                holder.senderName.setTextColor(mActivity.getResources().getColor(R.color.orange));
                holder.notificationUnseenCount.setBackgroundResource(R.drawable.orange_circle);
				break;
			case 7:
                holder.notificationTypeIcon.setImageResource(R.drawable.ic_notification_oncall_grey);
                holder.notificationText.setVisibility(View.VISIBLE);
                holder.notificationType.setVisibility(View.GONE);
                holder.notificationTime.setVisibility(View.GONE);
                holder.senderName.setText(MCUtil.formatName(pendingDataItem.getSenderTitle(),
                        pendingDataItem.getSenderFirstName(), pendingDataItem.getSenderLastName()));
                holder.senderName.setTextColor(mActivity.getResources().getColor(R.color.orange));
                holder.notificationUnseenCount.setBackgroundResource(R.drawable.orange_circle);
				break;
			default:
				break;
		}

		// Runs after every case so that any name a case set, including raw numbers from type 3,
		// goes through decodePhoneNumber. The empty-string concatenation keeps the argument a
		// String.
		holder.senderName.setText(MCUtil.decodePhoneNumber("" + holder.senderName.getText().toString()));
	
		// The listeners capture this bind's position and read the list at click time. The details
		// screen is opened before the fragment removes the entry, because the removal could shift
		// or empty that index.
		holder.notificationContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				showNotificationDetails(mNotificationList.get(position));
				fragment.removeItemFromNotificationList(position);
			}
		});

		// Avatar taps open contact details. showContactDetails returns at once on tablets, so
		// there the tap only vibrates.
		holder.senderPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				showContactDetails(mNotificationList.get(position));
			}
		});
	}

    /**
     * To dispaly avatar of users
     * @param holder
     * @param details
     */
	private void displayAvtar(MCStaticClasses.NotificationListHolder holder, MCNotificationDetails details) {
		// Ids containing "@" are user accounts. The user's own avatar is read from the local
		// "<id>.png" file in the upload folder first, then in the download folder, and only then
		// fetched through the downloader; other users always go to the downloader.
		String myId = MobileCare.getAppUser().getUserId();
		String id = details.getSenderId();

		if (id.contains("@")) {
			if (id.equals(myId)) {
				MCAttechmentController mcAttechmentController = MCAttechmentController.getInstance();
				String imageName = myId + ".png";

				try {
					String uploadFilePath = mcAttechmentController.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, imageName);
					File file = new File(uploadFilePath);

					// Checking the upload folder before the download folder means a locally
					// uploaded picture is preferred over a downloaded copy of the same name.
					if (file.exists()) {
						holder.senderPic.setImageBitmap(mcAttechmentController.openAttachment(MCConstants.UPLOAD_FILE_PATH, imageName));
					} else {
						uploadFilePath = mcAttechmentController.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, imageName);
						file = new File(uploadFilePath);
	
						if (file.exists()) {
							holder.senderPic.setImageBitmap(mcAttechmentController.openAttachment(MCConstants.DOWNLOAD_FILE_PATH, imageName));
						} else {
							userAvtarDownloader.fetchUserAvtar(id, holder.senderPic, details.getSenderName());
						}
					}
				} catch (IOException e) {

					// A failure while resolving or reading the file is only logged, and the row
					// keeps whatever image its ImageView already held.
					LogAdapter.trace("displayAvtar",e);
				}
			} else {
				userAvtarDownloader.fetchUserAvtar(id, holder.senderPic, details.getSenderName());
			}
		} else if (details.getNotificationType() == 3) {
			holder.senderPic.setImageResource(R.drawable.avatar);
			if (details.getSenderLastName() == null || details.getSenderLastName().equals("") || details.getSenderLastName().equals("null")) {
				MCPBController.getInstance().loadContactPhoto(mActivity,
						MCUtil.decodePhoneNumber(id), holder.senderPic, MCUtil.decodePhoneNumber(id));
			}
		} else {
			// Other non-account ids are treated as numbers: the number is extracted from the id
			// and its phone-book photo loaded, using the sender name for the fallback image.
			MCPBController.getInstance().loadContactPhoto(mActivity,
					MCUtil.extractPhoneNumber(id), holder.senderPic, details.getSenderName());
		}
	}

    /**
     * To dispaly avatar of patients
     * @param holder
     * @param details
     */
    private void displayPatientAvtar(MCStaticClasses.NotificationListHolder holder, MCNotificationDetails details){
        // The formatted name is passed along so the downloader can use it when no picture is
        // available. The avatar update time is passed too; type 5 rows with a time of 0 are
        // overwritten by bindView afterwards.
        String name = MCUtil.formatName(details.getSenderTitle(),
                details.getSenderFirstName(), details.getSenderLastName());

        patientAvtarDownloader.downloadPatientAvatar(details.getSenderId(),
                details.getPatientAvatarUpdatedTime(), holder.senderPic, name);
    }

    /**
     * to update the status of users as online eg. CLS,MCS..
     * @param holder
     * @param details
     */
	private void updateStatusIcons(MCStaticClasses.NotificationListHolder holder, MCNotificationDetails details) {
		// Presence icons appear only for non-broadcast notifications from another user who is
		// active. Broadcasts, the user's own notifications and inactive senders hide both icons.
		String myId = MobileCare.getAppUser().getUserId();
		String id = details.getSenderId();

		if (!details.isBroadcast() &&!id.equals(myId) && details.isUserActive()) {
			holder.msgStatusPic.setVisibility(View.VISIBLE);
			holder.onCallStatusPic.setVisibility(View.VISIBLE);

			// Non-account ids get the secure-message badge with no client type. Account ids map
			// their status: 0, 3 and 4 show away with no client type; 1 and 2 show available or
			// busy along with the login device type in green or red. Other values leave the badge
			// unchanged.
			if (!details.getSenderId().contains("@")) {
				holder.msgStatusPic.setBackgroundResource(R.drawable.secure_msg);
				holder.clientType.setVisibility(View.GONE);
			} else {
				switch (details.getSenderMCStatus()) {
					case 0:
						holder.msgStatusPic.setBackgroundResource(R.drawable.away_gray);
						holder.clientType.setVisibility(View.GONE);
						break;
					case 1:
						holder.msgStatusPic.setBackgroundResource(R.drawable.call_on);
						holder.clientType.setVisibility(View.VISIBLE);
						MCUtil.setUserClientType(mActivity, holder.clientType,
								details.getLoginDeviceType(), mActivity.getResources().getColor(R.color.green));
						break;
					case 2:
						holder.msgStatusPic.setBackgroundResource(R.drawable.red_busy);
						holder.clientType.setVisibility(View.VISIBLE);
						MCUtil.setUserClientType(mActivity, holder.clientType,
								details.getLoginDeviceType(), mActivity.getResources().getColor(R.color.red));
						break;
					case 3:
					case 4:
						holder.msgStatusPic.setBackgroundResource(R.drawable.away_gray);
						holder.clientType.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}

			// On-call status 0 hides the on-call icon and 1 shows it. Any other value leaves it
			// visible, as set above, with its previous background.
			switch (details.getSenderOnCallStatus()) {
				case 0:
					holder.onCallStatusPic.setVisibility(View.GONE);
					break;
				case 1:
					holder.onCallStatusPic.setBackgroundResource(R.drawable.online_icon);
					holder.onCallStatusPic.setVisibility(View.VISIBLE);
					break;
			}
		} else {
			holder.msgStatusPic.setVisibility(View.GONE);
			holder.onCallStatusPic.setVisibility(View.GONE);
		}
	}

	/**
	 * Display details of clicked notification
	 *
	 * @param pushNotificationDetails notification details
	 */
	private void showNotificationDetails(MCNotificationDetails pushNotificationDetails) {
		// Routes a tapped notification by type; types not listed here open nothing. Phone and
		// tablet use different screen classes for the same target.
		switch (pushNotificationDetails.getNotificationType()) {
			case 6:
				// Only the sender fields carried by the notification are copied into a new Contact
				// before the chat screen opens; nothing is read from storage for this type.
				Contact contact = new Contact();
				contact.setFirstName(pushNotificationDetails.getSenderFirstName());
				contact.setLastName(pushNotificationDetails.getSenderLastName());
				contact.setMCStatus(pushNotificationDetails.getSenderMCStatus());
				contact.setSipStatus(pushNotificationDetails.getSenderSIPStatus());
				contact.setTitle(pushNotificationDetails.getSenderTitle());
				contact.setUserId(pushNotificationDetails.getSenderId());
				ChatUtil.openChatScreen(mActivity, contact);
				break;
			case 4:
			case 5:
				if (MobileCare.sIsTablet)
					MCTAlertContainer.actionViewTabAlerts(mActivity,pushNotificationDetails.getSenderId());
				else
					MCAlertScreen.actionViewAlerts(mActivity,pushNotificationDetails.getSenderId());
				break;
			case 1:
			case 2:
				ArrayList<Contact> recipients = new ArrayList<Contact>();
				try {
					// If storage is unavailable, the recipient list stays empty and no
					// conversation is opened.
					recipients = MobileCare.getMCStorage().fetchRecipientDetails(pushNotificationDetails.getMessageThreadId());
				} catch (UnavailableStorageException e) {
					
					e.printStackTrace();
				}
				// With no recipients nothing opens. Otherwise IS_GROUP_THREAD is set on a shared
				// static before the conversation screen starts, so that screen can read it: 1
				// recipient gives false, 2 or more give true.
				if (recipients.size() != 0) {
					MCUtil.IS_GROUP_THREAD = (recipients.size() == 1) ? false : true;

					// Keyed by user id, so recipients that share an id collapse into one entry,
					// and the last one read wins.
					HashMap<String, Contact> recipientMap = new HashMap<String, Contact>(recipients.size());
					for (Contact recipient : recipients) {
						recipientMap.put(recipient.getUserId(), recipient);
					}

					ParcelableMap pMap = new ParcelableMap(recipientMap);
					if (MobileCare.sIsTablet) {
						MCTMessageContainer.actionMCViewMsg(mActivity, pMap, pushNotificationDetails.getMessageThreadId(), pushNotificationDetails.getUnseenCount());
					} else {
						MCConversationScreen.actionViewConversations(mActivity, pMap, pushNotificationDetails.getMessageThreadId(), pushNotificationDetails.getUnseenCount());
					}
				}
				break;

			case 3:
				// An "anonymous" caller, matched ignoring case, has no number to show details for,
				// so the general dial or call-log screen opens instead. Other callers open the
				// call-log detail for the sender id.
				if (pushNotificationDetails.getSenderId()
						.equalsIgnoreCase(
								"anonymous")) {
					if (MobileCare.sIsTablet) {
						MCCallDialScreen.actionMCCallDialScreen(mActivity,
								this.getClass().getName());
					} else {
						MCCallLogScreen.actionMCCallLog(mActivity, this.getClass().getName());
					}
				} else {
					if (MobileCare.sIsTablet) {
						MCTPhoneContainer.actionMCTCallLogScreen(
								mActivity, this.getClass().getName(),
								pushNotificationDetails.getSenderId());
					} else {
						MCCallLogDetail.actionMCCallLogDetail(mActivity, this.getClass().getName(),
								pushNotificationDetails.getSenderId(), "0");
					}
				}
				break;
			case 7:
				// Opens the pending on-call screen with 0 as its last argument on both tablet and
				// phone.
				if (MobileCare.sIsTablet) {
					MCTOnCallContainer.actionMCTOCPending(mActivity,
							this.getClass().getName(), 0);
				} else {
					MCOnCallPending.actionOCPending(mActivity,
							this.getClass().getName(), 0);
				}
				break;
		}
	}

	private void showContactDetails(MCNotificationDetails pushNotificationDetails) {
		// Nothing happens on tablets. On phones the sender is looked up in storage, and an
		// unavailable store or an unknown id leaves contact null so no screen opens.
		if (MobileCare.sIsTablet)
			return;

		Address contact = null;

		String userId = pushNotificationDetails.getSenderId();

		try {
			contact = MobileCare.getMCStorage().getUserById(userId);
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}

		if (contact != null) {
			// Account ids ("@") open the detail screen with the stored Address. Number ids look
			// the number up in the phone book, and the display id comes from that entry when one
			// is found, or else from the stored contact.
			if (contact.getUserId().contains("@")) {
				MCContactDetail.actionMCContactDetail(mActivity, contact, null, "", true, null, null);
			} else {
				Address savedContact = null;
				try {
					savedContact = MobileCare.getMCStorage().fetchContactByPhoneNumber(contact.getUserId());
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}

				String calleName = ((savedContact == null) ? contact.getUserId() : savedContact.getUserId());
				String formattedName = MCUtil.formatName(contact.getTitle()
                        , contact.getFirstName(), contact.getLastName());
				// The boolean passed to the detail screen is true only for a phone-book entry
				// whose type is SIM; entries of other types, or no entry at all, pass false.
				if (savedContact != null && savedContact.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {
					MCContactDetail.actionMCContactDetail(mActivity, null, calleName,
							formattedName, true, MCUtil.extractPhoneNumber(contact.getPhoneNumber()), contact.getPhoneNumberType());
				} else {
					MCContactDetail.actionMCContactDetail(mActivity, null, calleName,
							formattedName, false, MCUtil.extractPhoneNumber(contact.getPhoneNumber()),
							contact.getPhoneNumberType());
				}
			}
		}
	}


	/**
	 * Chooses a details screen from a message's recipients: broadcast threads open the broadcast
	 * recipient list, no recipients show an error toast, several open the recipient list, and
	 * exactly one opens that person's details. The broadcast check comes first, so a broadcast
	 * thread opens its list even with no recipients.
	 */
	private void notificationSenderDetail(Message message) {
		if (MobileCare.sIsTablet)
			return;

		ArrayList<Contact> recepients = message.getRecipientList();
		int size = message.getRecipientList().size();
		ArrayList<String> cont = new ArrayList<String>(recepients.size());
		for (Contact c : recepients) {
			cont.add(c.getUserId());
		}

		if (message.getThreadId().contains("_broadcast_")) {
			MCBroadcastList.actionBroadcasrRecipient(mActivity, cont);
		} else if (size == 0) {
			Toast.makeText(mActivity, R.string.error_retrieving_user_details,
					Toast.LENGTH_LONG).show();
		} else if (size > 1) {
			MCMessageRecipientsScreen.actionMessageRecipients(mActivity, cont);
		} else {

			Contact contFrmDb = recepients.get(0);

			Address contact = null;
			try {
				contact = MobileCare.getMCStorage().getUserById(contFrmDb.getUserId());
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}

			// A single recipient missing from storage is shown from the message's own copy.
			// Account ids get a temporary Address built from its name and status fields, and
			// number ids get the phone-contact detail screen, with the extracted number passed
			// twice.
			if (contact == null) {
				if (contFrmDb.getUserId().contains("@")) {

					Address contTemp = new Address();
					contTemp.setUserId(contFrmDb.getUserId());
					contTemp.setTitle(contFrmDb.getTitle());
					contTemp.setFirstName(contFrmDb.getFirstName());
					contTemp.setLastName(contFrmDb.getLastName());
					contTemp.setMCStatus(contFrmDb.getMCStatus());
					contTemp.setSipStatus(contFrmDb.getSipStatus());

					MCContactDetail.actionMCContactDetail(mActivity, contTemp,
							null, "", true, null, null);


				} else {
					MCContactDetail.actionMCPhoneContactDetail(mActivity,
							contFrmDb.getUserId(),
							MCUtil.extractPhoneNumber(contFrmDb.getUserId()), true,
							MCUtil.extractPhoneNumber(contFrmDb.getUserId()), null);
				}
			} else {

				// A stored recipient follows the same path as showContactDetails: account ids open
				// directly, and number ids check the phone book to choose the display id and the
				// SIM flag.
				if (contact.getUserId().contains("@")) {

					MCContactDetail.actionMCContactDetail(mActivity, contact,
							null, "", true, null, null);

				} else { // for phone contacts
					Address savedContact = null;
					try {
						savedContact = MobileCare.getMCStorage().fetchContactByPhoneNumber(contact.getUserId());
					} catch (UnavailableStorageException e) {
						e.printStackTrace();
					}

					String calleName = ((savedContact == null) ? contact.getUserId() : savedContact.getUserId());
					String formattedName = MCUtil.formatName(contact.getTitle()
                            , contact.getFirstName(), contact.getLastName());

					if (savedContact != null && savedContact.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {
						MCContactDetail.actionMCContactDetail(mActivity, null, calleName,
								formattedName, true, MCUtil.extractPhoneNumber(contact.getPhoneNumber()), contact.getPhoneNumberType());
					} else {
						MCContactDetail.actionMCContactDetail(mActivity, null, calleName,
								formattedName, false, MCUtil.extractPhoneNumber(contact.getPhoneNumber()),
								contact.getPhoneNumberType());
					}

				}
			}
		}
	}

	/**
	 * Must run once per newly inflated row. The tag set at the end is what lets getView skip this
	 * step when the row is recycled.
	 */
	private void initializeView(MCStaticClasses.NotificationListHolder holder, View v) {
		holder.notificationTypeIcon = ((ImageView) v.findViewById(R.id.img_notification_type));
		holder.senderPic = ((ImageView) v.findViewById(R.id.img_notification_sender));
		holder.senderName = ((TextView) v.findViewById(R.id.user_name_text));
		holder.notificationText = ((TextView) v.findViewById(R.id.message_text));
		holder.notificationType = ((TextView) v.findViewById(R.id.notification_type_text));
		holder.notificationTime = ((TextView) v.findViewById(R.id.notification_time_text));
		holder.onCallStatusPic = ((ImageView) v.findViewById(R.id.call_status_icon));
		holder.msgStatusPic = ((ImageView) v.findViewById(R.id.msg_status_icon));
		holder.clientType = ((TextView) v.findViewById(R.id.contact_client_type));
		holder.notificationUnseenCount = ((TextView) v.findViewById(R.id.unseen_count));
		holder.notificationCriticality = ((ImageView) v.findViewById(R.id.img_notification_criticality));
		holder.notificationContent = ((RelativeLayout) v.findViewById(R.id.notification_content));

		v.setTag(holder);
	}
}
