/*
 * Recipients picked in the contact list arrive through addContact and are kept twice, in step:
 * mRecipientMap, keyed by phone number or user id, and addedContactList, the picked addresses
 * themselves, each shown as a removable chip in the flex layout. Sending copies the typed text and
 * the patient and report arguments onto the host activity, sets MCUtil's global group and
 * broadcast flags, and replaces the frag_message pane with a ConversationFragment given the same
 * data in its arguments. The host activity must be an MCTMessageContainer, since startConversation
 * casts it to one.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tablet compose pane of the message container: the user picks recipients and writes the first
 * message of a new conversation, or of a broadcast when opened with BUNDLE_NAME "BROADCAST_MSG".
 * A patient record handed in with the arguments is shown as the attachment preview. The send
 * button opens the new conversation with these recipients, the text in its message box and the
 * attachment in its preview, ready to be sent there.
 */
public class MessageComposeFragment extends Fragment implements View.OnClickListener {

    /** The message text; the container checks it for an unsent draft. */
    public EditText messageBox;
    /** The attachment preview; visible while a patient record is attached. */
    public RelativeLayout mPreviewLayout;

    /**
     * Set in onAttach; used as the context for toasts and for inflating chips, so neither works
     * before the fragment is attached.
     */
    private Activity actContext;
    private FlexboxLayout flexLayout;
    /**
     * Recipient key to Contact; the key is the phone number for address type 6 and the user id for
     * any other type, and it is what duplicates and the user's own id are checked against.
     */
    private final HashMap<String, Contact> mRecipientMap = new HashMap<String, Contact>();
    /**
     * The picked addresses in the order they were added; handed to the contact list as
     * "selected_non_editable_contact" and read for the single recipient's away status when
     * sending.
     */
    private final ArrayList<Address> addedContactList = new ArrayList<Address>();
    private boolean mIsBroadcastMessage;
    /**
     * Overwritten on each successful add, so after several adds it holds the status of the last
     * one; -1 until a recipient is added.
     */
    private int mRecipientAwayStatus = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_compose_fragment, container, false);
        messageBox = view.findViewById(R.id.message_box);
        mPreviewLayout = view.findViewById(R.id.patient_report_att_layout);
        flexLayout = view.findViewById(R.id.flex_layout);
        view.findViewById(R.id.img_add_contact).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);

        Bundle args = getArguments();
        // Arguments may be missing; only an exact "BROADCAST_MSG" makes this a broadcast, anything
        // else is an ordinary new message.
        mIsBroadcastMessage = args != null && "BROADCAST_MSG".equals(args.getString("BUNDLE_NAME"));
        ((TextView) view.findViewById(R.id.compose_title)).setText(mIsBroadcastMessage ? R.string.lbl_broadcast
                : R.string.send_page);
        // The preview appears only when a patient id is passed; the name and report labels are
        // filled from whatever the arguments hold, null included.
        if (args != null && args.getString("patient_id") != null) {
            ((TextView) view.findViewById(R.id.report_patient_name)).setText(args.getString("patient_name"));
            ((TextView) view.findViewById(R.id.report_attachment_name)).setText(args.getString("report_name"));
            mPreviewLayout.setVisibility(View.VISIBLE);
        } else {
            mPreviewLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        int id = view.getId();
        if (id == R.id.img_add_contact) {
            Bundle bundle = new Bundle();
            bundle.putInt("contact_type", MCConstants.MESSAGE_CONTACT);
            bundle.putBoolean("isFwdMsg", false);
            bundle.putParcelableArrayList("selected_non_editable_contact", addedContactList);
            bundle.putInt("selectedId", R.id.my_favorite);
            // Shown as a dialog on the activity's fragment manager under the tag TAG_CONTACT_LIST.
            FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
            ContactListFragment contactListFragment = new ContactListFragment();
            contactListFragment.setArguments(bundle);
            contactListFragment.show(trans, "TAG_CONTACT_LIST");
        } else if (id == R.id.btn_send) {
            startConversation();
        }
    }

    /**
     * Adds the contacts picked in the contact list as recipients; the user and contacts already
     * added are refused.
     */
    public void addContact(ArrayList<Address> contacts) {
        for (Address address : contacts) {
            // A phone-number key is still compared with the user's id below, so a type 6 address
            // is refused as self only if its number equals that id.
            String key = address.getAddressType() == 6 ? address.getPhoneNumber() : address.getUserId();
            // Case-insensitive, so a user id differing only in case counts as the user.
            if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(key)) {
                Toast.makeText(actContext, R.string.err_msg_message_self, Toast.LENGTH_SHORT).show();
            } else if (mRecipientMap.containsKey(key)) {
                Toast.makeText(actContext, R.string.msg_contact_already_added, Toast.LENGTH_SHORT).show();
            } else {
                mRecipientMap.put(key, new Contact(key, address.getTitle(), address.getFirstName(),
                        address.getLastName(), address.getMCStatus(), address.getSipStatus()));
                // Each accepted address replaces the previous value here.
                mRecipientAwayStatus = MCUtil.getUserAwayStatus(address.getMCStatus());
                addedContactList.add(address);
                addChip(key, address);
            }
        }
    }

    /** Adds a removable chip for a recipient, tagged with its key in mRecipientMap. */
    private void addChip(final String key, final Address address) {
        // Inflated without a parent; the chip gets its layout parameters when addView puts it in
        // the flex layout.
        final FrameLayout chipView = (FrameLayout) LayoutInflater.from(actContext).inflate(R.layout.chip_layout, null);
        String fullName = MCUtil.formatName(address.getTitle(), address.getFirstName(), address.getLastName());
        ((TextView) chipView.findViewById(R.id.chip_username)).setText(fullName);
        // The avatar is looked up by user id even for a recipient keyed by phone number.
        UserAvtarDownloader.getInstance().fetchUserAvtarFromCacheOrDB(address.getUserId(),
                (ImageView) chipView.findViewById(R.id.chip_avatar), fullName);
        chipView.findViewById(R.id.chip_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                flexLayout.removeView(chipView);
                // Removing from both the map and the list keeps them matching, which the
                // single-recipient lookup in startConversation relies on.
                mRecipientMap.remove(key);
                addedContactList.remove(address);
            }
        });
        flexLayout.addView(chipView);
    }

    /**
     * Opens a new conversation with the recipients in this pane, carrying over the text and the
     * patient attachment; without recipients the user is asked to add some.
     */
    private void startConversation() {
        // Nothing is handed to the host or replaced while there are no recipients.
        if (mRecipientMap.isEmpty()) {
            Toast.makeText(actContext, R.string.err_msg_add_recipient, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without arguments an empty bundle stands in, so every getString below yields null and
        // the conversation opens with no attachment.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        MCTMessageContainer host = (MCTMessageContainer) getActivity();
        host.setScreenMode(2);
        host.setMsgText(messageBox.getText().toString());
        host.setMsgImportance(false);
        // Thread id and tag are cleared because the conversation does not exist yet.
        host.setThreadId(null);
        host.setTagName(null);
        host.setRecipientMap(mRecipientMap);
        host.setPatientId(args.getString("patient_id"));
        host.setPatientMRN(args.getString("patient_mrn"));
        host.setPatientName(args.getString("patient_name"));
        host.setReportId(args.getString("report_id"));
        host.setreportName(args.getString("report_name"));
        host.setLabResultId(args.getString("lab_result_id"));
        host.setOrdertype(args.getString("imaging_report_type"));
        host.setOrderNumber(args.getString("imaging_report_no"));
        host.setmVisiDeviceType(args.getString("device_flag"));

        // Global flags read elsewhere: one recipient gives a one-to-one thread, two or more a
        // group; e.g. three recipients set IS_GROUP_THREAD to true.
        MCUtil.IS_GROUP_THREAD = mRecipientMap.size() != 1;
        MCUtil.IS_BROADCAST_THREAD = mIsBroadcastMessage;
        Bundle bundle = new Bundle();
        bundle.putParcelable("recipient_map", new ParcelableMap<Contact>(mRecipientMap));
        bundle.putBoolean("new_message", true);
        bundle.putBoolean("broadcast_message", mIsBroadcastMessage);
        // With exactly one recipient the map and list each hold one entry, so the list's first
        // address is that recipient; groups get -1.
        bundle.putInt("user_away_status", mRecipientMap.size() == 1
                ? MCUtil.getUserAwayStatus(addedContactList.get(0).getMCStatus()) : -1);
        bundle.putString("patient_id", args.getString("patient_id"));
        bundle.putString("patient_mrn", args.getString("patient_mrn"));
        bundle.putString("patient_name", args.getString("patient_name"));
        bundle.putString("report_id", args.getString("report_id"));
        bundle.putString("report_name", args.getString("report_name"));
        bundle.putString("lab_result_id", args.getString("lab_result_id"));
        bundle.putString("imaging_report_type", args.getString("imaging_report_type"));
        bundle.putString("imaging_report_no", args.getString("imaging_report_no"));
        bundle.putString("device_flag", args.getString("device_flag"));
        // Cleared only after its text was copied to the host above, so the text travels through
        // the host, not through this bundle.
        messageBox.setText("");

        ConversationFragment conversationFragment = new ConversationFragment();
        conversationFragment.setArguments(bundle);
        // Replaces this pane; the commit runs asynchronously.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_message, conversationFragment).commit();
    }
}
