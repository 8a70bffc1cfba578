/*
 * Builds the invitee list for a meeting as contact labels flowed into rows that wrap by width.
 * mInviteesMap, keyed by user id, is what the labels are drawn from: adding puts an entry into the
 * map and appends a label, and removing deletes the entry and rebuilds every row from the map. On
 * its first start the fragment loads the initial map, conference id and meeting time from its
 * arguments. It then reads the stored meeting when a conference id is given and draws the
 * preloaded invitees. On tablets the toolbar's done action hands the map on wrapped in a
 * ParcelableMap, or shows an error toast when the map is empty.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.ContactLabelView;
import com.fenranex.aconyx.mc.custom.view.OnContactRemoveListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.tablet.MCTAddEventContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.util.HashMap;
import java.util.Map;

public class AddInviteesFragment extends Fragment implements OnContactRemoveListener {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "AddInviteesFragment";
    /**
     * The act context.
     */
    private Activity actContext;

    /**
     * The participants layout, holding one row layout per line of labels.
     */
    private LinearLayout participantsLayout;

    /**
     * The screen width.
     */
    private int screenWidth;

    /**
     * The conference id.
     */

    private String conferenceId;

    /**
     * The meeting start time.
     */

    private long meetingStartTime;


    /** The current width. */
    private int currentWidth;

    /**
     * The hint_add_invitees
     */
    private TextView hintAddInvitees;

    /**
     * Shown and hidden together with hintAddInvitees: visible while no invitee is present.
     */
    private TextView txtAddInvitees;


    /**
     * The invitees map.
     */
    private HashMap<String, Contact> mInviteesMap;

    /**
     * User avatar downloader
     */
    private UserAvtarDownloader mUserAvtarDownloader;

    /**
     * Stored meeting read by fetchMeetingDetails. It stays null without a conference id or when
     * storage is unavailable, and while conferenceId is set a null value means no label gets a
     * remove icon.
     */
    private MyMeeting meetingDetails;

    /*
     * (non-Javadoc)
     *
     * @see
     * androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater
     * , android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mInviteesView = inflater.inflate(R.layout.add_invitees_screen, container, false);

        Toolbar toolbar = (Toolbar) mInviteesView.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.lbl_add_invitees);

        if (MobileCare.sIsTablet) {
            toolbar.inflateMenu(R.menu.meeting_menu);
            toolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
            // Only action_done does anything; the listener returns false for every item.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_done) {
                        // mInviteesMap is assigned only from the invitees_map argument, so this
                        // check needs the arguments to have carried that map.
                        if (mInviteesMap.size() == 0)
                            Toast.makeText(actContext, R.string.err_msg_enter_invitees, Toast.LENGTH_SHORT).show();
                        else {
                            ParcelableMap parcelableMap = new ParcelableMap<>(mInviteesMap);
                            MCTAddEventContainer.actionInviteMeetings(actContext, parcelableMap);
                        }
                    }
                    return false;
                }
            });
        }

        LogAdapter.debug(TAG, "In AddInviteeFragment ");

        return mInviteesView;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onAttach(android.app.Activity)
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }


    @Override
    public void onStart() {
        super.onStart();

        // participantsLayout is null only before the first start of this instance, so the
        // arguments are read and the labels drawn once; later starts keep the rows already built.
        if (participantsLayout == null) {
            initViews();

            Bundle bundle = getArguments();
            if (bundle != null) {
                ParcelableMap parcelableInviteesMap = bundle.getParcelable("invitees_map");
                if (parcelableInviteesMap != null)
                    mInviteesMap = parcelableInviteesMap.getMap();
                conferenceId = bundle.getString("conference_id");
                meetingStartTime = bundle.getLong("meeting_time");
            }

            // An empty id is skipped like a missing one. The details are read before
            // showAddedInvitees so that addInvitee can check the existing participants when it
            // decides on remove icons.
            if (conferenceId != null && !conferenceId.equalsIgnoreCase("")) {
                fetchMeetingDetails(conferenceId);
            }

            if (mInviteesMap != null) {
                showAddedInvitees();
            }
        }
    }

    /**
     * Inits the views.
     */
    private void initViews() {
        // getView is non-null here because onCreateView has already returned the inflated layout
        // before onStart.
        participantsLayout = (LinearLayout) getView().findViewById(R.id.participants_layout);
        txtAddInvitees = (TextView) getView().findViewById(R.id.txt_participants);

        hintAddInvitees = (TextView) getView().findViewById(R.id.hint_participants);

        // The hint mentions appointments only while the monitor feature is licensed and not
        // expired.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            hintAddInvitees.setText(R.string.hint_add_participants_appointments);
        } else {
            hintAddInvitees.setText(R.string.hint_add_participants);
        }

        mUserAvtarDownloader = UserAvtarDownloader.getInstance();
        // Sets the shared downloader's placeholder to the generic avatar drawable before any label
        // requests a picture.
        mUserAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
    }

    private void showAddedInvitees() {
        // Labels are drawn in HashMap iteration order, not in the order the invitees were added.
        for (Map.Entry<String, Contact> entry : mInviteesMap.entrySet()) {
            Contact contactObj = entry.getValue();
            addInvitee(entry.getKey(), MCUtil.formatName(contactObj.getTitle(), contactObj.getFirstName(), contactObj.getLastName()), contactObj.getContactType());
        }
    }


    public void addInvitees(Contact contactObj) {
        // Duplicates are detected by user id only; adding the same id again shows a toast and
        // changes nothing.
        if (mInviteesMap.containsKey(contactObj.getUserId())) {
            Toast.makeText(actContext, R.string.msg_invitee_already_added, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A new Contact holding only the id, title, names and type is stored, so the map keeps
            // just these five fields of the caller's object.
            mInviteesMap.put(contactObj.getUserId(), new Contact(contactObj.getUserId(), contactObj.getTitle(), contactObj.getFirstName(), contactObj.getLastName(), contactObj.getContactType()));
            addInvitee(contactObj.getUserId(), MCUtil.formatName(contactObj.getTitle(), contactObj.getFirstName(), contactObj.getLastName()), contactObj.getContactType());
        }

    }

    /**
     * Add label view which can represent a contact.
     *
     * @param addressValue - address value of contact which is to be added.
     * @param labelName    - label of the contact
     */
    private void addInvitee(final String addressValue, String labelName, final Address.PhoneBookType contactType) {

        // Create new labelView object
        ContactLabelView labelView;

        // Called after the map already holds the new entry, so the hint and its label disappear
        // with the first invitee.
        if (!mInviteesMap.isEmpty()) {
            hintAddInvitees.setVisibility(View.GONE);
            txtAddInvitees.setVisibility(View.GONE);
        }

        labelView = new ContactLabelView(actContext, R.layout.contact_label_view_layout);

        // Set label value
        labelView.setLabelText(labelName);
        // Set label icon
        if (contactType == null)
            mUserAvtarDownloader.fetchUserAvtar(addressValue, labelView.getLabelIcon(), labelName);
        else {
            // A null contact type means the avatar is fetched by id through the downloader. Any
            // other type is looked up as a phone-book photo, so that key must parse as a long, or
            // parseLong throws NumberFormatException.
            MCPBController.getInstance().loadContactPhoto(actContext, Long.parseLong(addressValue), contactType, labelView.getLabelIcon(), labelName);
        }

        // Set text color
        labelView.setLabelTextColor(getResources().getColor(R.color.black));
        // Set label background
        labelView.setLabelBackgroundResource(R.drawable.label_border);

        // Existing meeting participants cannot be removed
        if (conferenceId != null) {
            // With a conference id, a remove icon is set only for invitees not already among the
            // stored meeting's participants, and for none when the details could not be read.
            // Without a conference id every label gets one.
            if (meetingDetails != null && !meetingDetails.getUmcParticipants().contains(addressValue)) {
                labelView.setRemoveIconResource(R.drawable.cross_icon);
            }
        } else {
            labelView.setRemoveIconResource(R.drawable.cross_icon);
        }

        // Set label icon visibility, default visible
        labelView.setLabelIconVisibility(View.VISIBLE);
        // Set label value
        labelView.setLabelValue(addressValue);
        // Set tag used to find the label on removal
        labelView.setTag(addressValue);

        // Set listener for label removal
        labelView.setOnContactRemoveListener(this);

        // Append labelView with other label views
        appendLabelView(labelView);
    }

    /**
     * Add labelView in correct line
     *
     * @param labelView the label view
     */
    private void appendLabelView(ContactLabelView labelView) {

        LinearLayout rowLayout = null;

        // The first label needs a row to go into; later labels start from the last row, the only
        // one still being filled.
        if (participantsLayout.getChildCount() == 0) {
            rowLayout = new LinearLayout(actContext);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are given in raw pixels, not dp.
            layoutParams.setMargins(5, 5, 5, 5);
            rowLayout.setLayoutParams(layoutParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            participantsLayout.addView(rowLayout);
        } else {
            rowLayout = (LinearLayout) participantsLayout.getChildAt(participantsLayout.getChildCount() - 1);
        }

        // measure(0, 0) passes UNSPECIFIED specs, so the label reports its natural width before
        // layout; 5 is added per label for its spacing.
        labelView.measure(0, 0);
        currentWidth += labelView.getMeasuredWidth() + 5; // adding 5 for margin space

        // A value of 0 means screenWidth is not yet computed; it is then worked out once per
        // instance from the display width. Example: if widthPixels is 1600 and the three dp
        // conversions give 160, 260 and 80 pixels, then (1600 - 160) * 5 / 9 = 800, and 800 - 260
        // - 80 = 460 pixels per row. Multiplying before dividing keeps the integer math from
        // losing the fraction early.
        if (screenWidth == 0) {
            final DisplayMetrics metrics = new DisplayMetrics();
            actContext.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = ((metrics.widthPixels - (int) (MCUtil.convertDpToPixel(80, actContext))) * 5 / 9)
                    - (int) MCUtil.convertDpToPixel(130, actContext) - (int) MCUtil.convertDpToPixel(40, actContext);
        }

        // Create new row
        if (currentWidth >= screenWidth) {
            // The running width already includes this label, so the label that crosses the limit
            // starts the new row. With 200-pixel labels and a 460 limit, the totals go 205, then
            // 410 in row one; at 615 the third label moves to row two and the total restarts at
            // 200, without the extra 5.
            rowLayout = new LinearLayout(actContext);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            rowLayout.setLayoutParams(layoutParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.addView(labelView);
            participantsLayout.addView(rowLayout);
            // width of the new row starts with this label
            currentWidth = labelView.getMeasuredWidth();
        } else {
            // If width of previous row + current label width is less than
            // optimum, join it to previous row
            rowLayout.addView(labelView);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.fenranex.aconyx.mc.custom.view.OnContactRemoveListener#onLabelRemove
     * (android.view.View)
     */
    @Override
    public void onLabelRemove(View labelView) {

        // Only the first label whose stored value equals the tapped view's tag is removed; the
        // flag ends the outer row loop after the inner break.
        boolean labelRemoved = false;
        LinearLayout rowLayout;
        for (int i = 0; i < participantsLayout.getChildCount(); i++) {
            if (labelRemoved) {
                break;
            }
            rowLayout = (LinearLayout) participantsLayout.getChildAt(i);
            for (int j = 0; j < rowLayout.getChildCount(); j++) {
                ContactLabelView lView = (ContactLabelView) rowLayout.getChildAt(j);
                // If tag of row layout child matches with tag of label view
                // then remove label view from row layout
                if (labelView.getTag().equals(lView.getLabelValue())) {
                    rowLayout.removeView(lView);
                    // The entry leaves the map before resetLabelArrangement, which rebuilds every
                    // row from the map so no gap is left in earlier rows.
                    mInviteesMap.remove(lView.getLabelValue());
                    resetLabelArrangement();
                    labelRemoved = true;
                    break;
                }
            }
        }

    }

    /**
     * Reset label arrangement.
     */

    private void resetLabelArrangement() {
        // With no invitees left, the hint and its label are shown again.
        if (mInviteesMap.isEmpty()) {
            hintAddInvitees.setVisibility(View.VISIBLE);
            txtAddInvitees.setVisibility(View.VISIBLE);
        }

        // All rows are dropped and currentWidth is zeroed, so appendLabelView creates a fresh
        // first row and counts widths from the start; the computed screenWidth is kept.
        participantsLayout.removeAllViews();
        currentWidth = 0;
        for (Map.Entry<String, Contact> entry : mInviteesMap.entrySet()) {
            Contact contactObj = entry.getValue();
            addInvitee(entry.getKey(), MCUtil.formatName(contactObj.getTitle(), contactObj.getFirstName(), contactObj.getLastName()), contactObj.getContactType());
        }
    }

    /**
     * Loads the meeting details into meetingDetails.
     *
     * @param conferenceId the conference id
     */
    private void fetchMeetingDetails(String conferenceId) {
        // The meeting start time from the arguments is passed along with the id; a storage error
        // is only logged and leaves meetingDetails null.
        try {
            meetingDetails = MobileCare.getMCStorage().getMeetingDetails(conferenceId, false, meetingStartTime);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("fetchMeetingDetails", e);
        }
    }

}
