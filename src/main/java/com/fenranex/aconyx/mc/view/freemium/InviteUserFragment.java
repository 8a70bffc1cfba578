/*
 * Typed addresses and ticked phone-book contacts are merged into one ordered, duplicate-free set
 * and passed to InviteUserRequestHelper, with this fragment as its listener so onSuccess and
 * onError close the progress dialog. Contacts are loaded in onStart only while mEmailContacts is
 * empty and the read-contacts permission check passes. mEmailContacts is both the data behind the
 * list rows, by position, and the record of which rows are ticked, updated on each row click.
 */
package com.fenranex.aconyx.mc.view.freemium;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mcf.freemiumInvite.EmailContact;
import com.fenranex.aconyx.mcf.freemiumInvite.InviteUserRequestHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Invites co-workers by e-mail: the addresses typed in the box and the phone-book contacts with an
 * e-mail address that the user ticks (listed when the app may read the contacts) are sent with
 * InviteUserRequestHelper.
 */
public class InviteUserFragment extends Fragment implements View.OnClickListener,
        InviteUserRequestHelper.OnInviteListener {

    private static final String TAG = "InviteUserFragment";

    private Activity actContext;
    private EditText mEmailBox;
    private ListView mContactList;
    /**
     * One entry per phone-book contact id, in list order; isSelected mirrors the row's checkbox.
     */
    private final ArrayList<EmailContact> mEmailContacts = new ArrayList<EmailContact>();
    /**
     * Created anew for each send and dismissed by whichever callback arrives.
     */
    private MCCustomProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invite_user_fragment, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.freemium_invite);
        // Phones get a back arrow that finishes the activity; on a tablet the toolbar has no
        // navigation icon.
        if (!MobileCare.sIsTablet) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    actContext.finish();
                }
            });
        }
        mEmailBox = (EditText) view.findViewById(R.id.invite_email_box);
        mContactList = (ListView) view.findViewById(R.id.invite_contact_list);
        Button sendButton = (Button) view.findViewById(R.id.invite_send);
        sendButton.setOnClickListener(this);
        LogAdapter.debug(TAG, "In InviteUserFragment");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads once per fragment; if the phone book yields no e-mail contacts the list stays
        // empty and the query runs again on the next start.
        if (mEmailContacts.isEmpty() && PermissionHelper.validateReadContacsPermission(actContext)) {
            loadEmailContacts();
        }
    }

    /** Lists the phone-book contacts that have an e-mail address, each one ticked. */
    private void loadEmailContacts() {
        // Groups the query's rows by contact id while keeping the order of first appearance, i.e.
        // display name ascending.
        LinkedHashMap<String, EmailContact> contacts = new LinkedHashMap<String, EmailContact>();
        Cursor cursor = null;
        try {
            // The e-mail data table has one row per address, so a contact with two addresses
            // returns two rows.
            cursor = actContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.ADDRESS,
                            ContactsContract.Contacts.PHOTO_URI},
                    null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                String contactId = cursor.getString(0);
                // Example: a contact with addresses A and B gives rows A then B; row A creates the
                // entry and both rows append to its emailList.
                EmailContact contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new EmailContact();
                    contact.contactId = contactId;
                    contact.name = cursor.getString(1);
                    contact.photoUri = cursor.getString(3);
                    contact.emailList = new ArrayList<String>();
                    contact.phoneNumberList = new ArrayList<String>();
                    contacts.put(contactId, contact);
                }
                contact.emailList.add(cursor.getString(2));
            }
        } catch (RuntimeException e) {
            LogAdapter.trace("loadEmailContacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        mEmailContacts.clear();
        mEmailContacts.addAll(contacts.values());

        List<String> rows = new ArrayList<String>();
        for (EmailContact contact : mEmailContacts) {
            // Row text is the name and first address on two lines, or the address alone when the
            // name is null.
            rows.add((contact.name != null ? contact.name + "\n" : "") + contact.emailList.get(0));
        }
        mContactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mContactList.setAdapter(new ArrayAdapter<String>(actContext,
                android.R.layout.simple_list_item_multiple_choice, rows));
        // Checkboxes start from each contact's isSelected value.
        for (int i = 0; i < mEmailContacts.size(); i++) {
            mContactList.setItemChecked(i, mEmailContacts.get(i).isSelected);
        }
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list flips the row's check before calling this
                // listener, so the new state is copied.
                mEmailContacts.get(position).isSelected = mContactList.isItemChecked(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        if (v.getId() == R.id.invite_send) {
            sendInvites();
        }
    }

    private void sendInvites() {
        LinkedHashSet<String> emails = new LinkedHashSet<String>();
        for (String email : mEmailBox.getText().toString().split("[,;\\s]+")) {
            if (email.length() == 0) {
                continue;
            }
            // One malformed address stops the whole send, naming that address; nothing is sent and
            // ticked contacts are ignored.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(actContext, getString(R.string.invite_invalid_email, email), Toast.LENGTH_LONG).show();
                return;
            }
            emails.add(email);
        }
        for (EmailContact contact : mEmailContacts) {
            if (contact.isSelected) {
                // Only the first address of a ticked contact is invited.
                emails.add(contact.emailList.get(0));
            }
        }
        // Reached when the box holds only separators or nothing and no contact is ticked.
        if (emails.isEmpty()) {
            Toast.makeText(actContext, R.string.invite_no_email, Toast.LENGTH_LONG).show();
            return;
        }
        mProgressDialog = new MCCustomProgressDialog(actContext, false, R.string.invite_sending);
        mProgressDialog.show();
        new InviteUserRequestHelper(actContext, emails.toArray(new String[0]), this).execute();
    }

    private void dismissProgress() {
        // The dialog may not exist yet or may already be closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(String[] emailContact) {
        dismissProgress();
        Toast.makeText(MobileCare.app, R.string.invite_sent, Toast.LENGTH_LONG).show();
        // Only the typed addresses are cleared; ticked contacts stay ticked and are sent again
        // with the next invite.
        mEmailBox.setText("");
    }

    @Override
    public void onError(String errorCode) {
        dismissProgress();
        // The server's error code follows the failure text after a space.
        Toast.makeText(MobileCare.app, MobileCare.app.getString(R.string.invite_failed) + " " + errorCode, Toast.LENGTH_LONG).show();
    }
}
