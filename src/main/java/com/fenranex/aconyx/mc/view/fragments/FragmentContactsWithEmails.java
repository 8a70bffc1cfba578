/*
 * Shows the device contacts that have an email address as a selectable list, and returns the
 * chosen addresses to the invite screen. Addresses passed in the arguments as one string are split
 * on commas or semicolons, validated and deduplicated into splitEmailsList, and every contact row
 * whose email matches one of them starts ticked. Row taps keep splitEmailsList and each row's
 * isSelected flag in step. Cancel closes the host activity with no result. OK joins the list with
 * commas, sends it in a local broadcast, then closes the host activity.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.MCAddEmailToInviteActivity;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FragmentContactsWithEmails extends Fragment {

    private static final String TAG = "FragmentContactsWithEma";
    /**
     * Taken from the inflated root view; click handlers cast it to MCAddEmailToInviteActivity, so
     * the fragment must be hosted by that activity.
     */
    Context context;
    private RecyclerView mContactsList;
    private TextView noEmailTextView;
    private ImageView cancel, ok;
    private ProgressBar mProgressBar;
    /**
     * Working selection: seeded from the arguments and changed by row taps. Its contents are what
     * OK sends.
     */
    List<String> splitEmailsList = new ArrayList<>();

    /**
     * Puts the raw address string under KEY_EMAIL_ADDRESS; onCreateView reads it back and splits
     * it.
     */
    public static FragmentContactsWithEmails newInstance(Context context, String emailAddresses) {
        Bundle args = new Bundle();
        args.putString(MCAddEmailToInviteActivity.KEY_EMAIL_ADDRESS, emailAddresses);
        FragmentContactsWithEmails fragment = new FragmentContactsWithEmails();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact_with_email, container, false);
        context = rootView.getContext();
        mContactsList = (RecyclerView) rootView.findViewById(R.id.contactsList);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        noEmailTextView = (TextView) rootView.findViewById(R.id.noEmailTextView);
        cancel = (ImageView) rootView.findViewById(R.id.cancel);
        ok = (ImageView) rootView.findViewById(R.id.ok);

        // Expects arguments set through newInstance; the value is null when the key was never
        // stored, and seeding is then skipped.
        String receiveedEmails = getArguments().getString(MCAddEmailToInviteActivity.KEY_EMAIL_ADDRESS);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        mContactsList.setLayoutManager(layoutManager);
        // Must run after the views above are looked up, because the lookup shows and hides the
        // progress bar, the empty-state text and the OK icon.
        List<DeviceContact> emailsWithinContacts = getEmailsWithinContacts(context);

        if (receiveedEmails != null) {
            //Split this string based on , or ;

            String[] splits = receiveedEmails.trim().split("[;,]");

            Set<String> emailListHelper = new HashSet<>();

            for (int i = 0; i < splits.length; i++) {

                if (MCUtil.isValidEmail(splits[i].trim())) {
                    emailListHelper.add(splits[i].trim());
                }
            }

            splitEmailsList.addAll(emailListHelper);

            // Every contact whose email equals any seeded address, ignoring case, is ticked; two
            // contacts sharing one address are both ticked.
            for (DeviceContact obj : emailsWithinContacts) {

                String contactsEmail = obj.contactEmail;

                for (String splitEmail : splitEmailsList) {

                    if (splitEmail.equalsIgnoreCase(contactsEmail)) {
                        obj.isSelected = true;
                        break;
                    }
                }
            }

        }


        // The adapter holds this same list, so isSelected changes made on tap act on these
        // objects.
        EmailsListAdapter mAdapter = new EmailsListAdapter(context, emailsWithinContacts);
        mContactsList.setAdapter(mAdapter);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MCUtil.performClickVibrate();

                ((MCAddEmailToInviteActivity) context).finish();

            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MCUtil.performClickVibrate();

                String united = StringUtils.join(splitEmailsList, ',');

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                // A receiver must register for this exact action string with
                // LocalBroadcastManager; the joined addresses travel under KEY_EMAIL_ADDRESS.
                Intent intent = new Intent("invite_Recieve_from_emails");
                intent.putExtra(MCAddEmailToInviteActivity.KEY_EMAIL_ADDRESS, united);
                localBroadcastManager.sendBroadcast(intent);

                ((MCAddEmailToInviteActivity) context).finish();

            }
        });

        LogAdapter.debug(TAG, "In FragmentContactsWithEmails");

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        initViews();
    }

    private void initViews() {

    }

    /**
     * Decodes the photo on the calling thread and rounds it. A null URI, a null rounded result or
     * any exception while loading all fall back to MCUtil's text drawable built from the name.
     */
    private void loadContactImage(String photo_uri, ImageView imageView, String name) {
        try {
            if (photo_uri != null) {
                Bitmap roundImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photo_uri));
                RoundedBitmapDrawable drawable = MCUtil.roundImage(roundImage); // rounded image!!
                if (drawable == null)
                    imageView.setImageDrawable(MCUtil.getTextDrawable(context, name));
                else
                    imageView.setImageDrawable(drawable);

            } else {
                imageView.setImageDrawable(MCUtil.getTextDrawable(context, name));
            }
        } catch (Exception e) {
            imageView.setImageDrawable(MCUtil.getTextDrawable(context, name));
            return;
        }
    }

    /**
     * Runs the contacts query on the calling thread and builds one row per distinct name and email
     * pair. It shows the progress bar until the query finishes, and it shows or hides the
     * empty-state text and the OK icon.
     */
    public ArrayList<DeviceContact> getEmailsWithinContacts(Context ctx) {

        mProgressBar.setVisibility(View.VISIBLE);

        ArrayList<DeviceContact> list = new ArrayList<>();

        boolean validateReadContacsPermission = PermissionHelper.validateReadContacsPermission(ctx);

        // Without contacts permission it returns an empty list early. The empty-state text and OK
        // icon then keep whatever visibility the layout gives them.
        if (!validateReadContacsPermission) {

            mProgressBar.setVisibility(View.GONE);
            return list;
        }

        ContentResolver cr = ctx.getContentResolver();

        // Only rows with a non-empty email are selected. Names without an '@' sort first, then
        // rows sort by name, then by email compared without case.
        Cursor emails = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Email._ID,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.PHOTO_URI,
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''", null,
                "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE");

        if (emails != null) {

            // moveToFirst is false on an empty cursor, so the loop is skipped and the cursor is
            // still closed below.
            if (emails.moveToFirst()) {
                do {

                    // These columns are in the projection, so getColumnIndex finds them.
                    String name = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

                    LogAdapter.debug(TAG, "Name: " + name);

                    String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                    LogAdapter.debug(TAG, "Email: " + email);

                    //Phone Photo
                    String uri = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));

                    LogAdapter.debug(TAG, "Uri: " + uri);

                    boolean isnewContact = true;

                    for (DeviceContact obj : list) {

                        if (obj.contactName != null && obj.contactName.equalsIgnoreCase(name)) {

                            if (obj.contactEmail != null && obj.contactEmail.equalsIgnoreCase(email)) {
                                isnewContact = false;
                            }
                        }
                    }

                    if (isnewContact) {


                        DeviceContact contact = new DeviceContact();
                        contact.contactName = name;
                        contact.contactEmail = email;
                        contact.photoUri = uri;

                        list.add(contact);
                    }

                } while (emails.moveToNext());
            }

            emails.close();
        }

        // The JSON serves only the debug log below.
        String json = new Gson().toJson(list);
        LogAdapter.debug(TAG, "emails" + json);

        mProgressBar.setVisibility(View.GONE);

        // With no rows, the empty-state text replaces the OK icon.
        if (list.size() == 0) {
            noEmailTextView.setVisibility(View.VISIBLE);
            ok.setVisibility(View.GONE);
        } else {
            noEmailTextView.setVisibility(View.GONE);
            ok.setVisibility(View.VISIBLE);
        }
        return list;
    }

    /***
     * Adapter
     */
    class EmailsListAdapter extends RecyclerView.Adapter<EmailsListAdapter.ViewHolder> {

        private List<DeviceContact> deviceContactList;

        public EmailsListAdapter(Context context, List<DeviceContact> deviceContactList) {
            this.deviceContactList = deviceContactList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View recipientView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_contact_with_email, parent, false);
            return new ViewHolder(recipientView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            final DeviceContact contact = deviceContactList.get(position);

            final String name = contact.contactName;
            // Prefixing "" prints a null name as the text "null" instead of failing.
            holder.contactname.setText("" + name);

            final String number = contact.contactEmail;
            holder.contactEmail.setText("" + number);


            // The tick icon mirrors isSelected; views are reused, so both branches must set it.
            if (contact.isSelected) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
            }

            //load image using comman method
            loadContactImage("" + contact.photoUri, holder.patientAvtar, "" + name);

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MCUtil.performClickVibrate();

                    // Deselect path. The address leaves splitEmailsList only when no other
                    // still-selected row carries it.
                    if (contact.isSelected) {

                        boolean sharedByOther = false;
                        for (DeviceContact other : deviceContactList) {
                            if (other != contact && other.isSelected && ("" + other.contactEmail).equalsIgnoreCase("" + contact.contactEmail)) {
                                sharedByOther = true;
                            }
                        }

                        for (String splitEmail : splitEmailsList) {

                            if (!sharedByOther && splitEmail.equalsIgnoreCase("" + contact.contactEmail)) {
                                // Removing while iterating is survivable only because the loop
                                // breaks at once; continuing would throw
                                // ConcurrentModificationException.
                                splitEmailsList.remove(splitEmail);
                                break;
                            }
                        }

                        contact.isSelected = false;

                        // Rebinds every row so the tick icons match the new flags.
                        notifyDataSetChanged();

                    } else {

                        contact.isSelected = true;

                        // Select path: the address is appended only if no entry already equals it
                        // ignoring case, so the list never gains a case-only duplicate this way.
                        boolean newUniqueId = true;
                        for (String splitEmail : splitEmailsList) {

                            if (splitEmail.equalsIgnoreCase("" + contact.contactEmail)) {
                                newUniqueId = false;
                                break;
                            }
                        }

                        if (newUniqueId) {
                            splitEmailsList.add(contact.contactEmail);
                        }

                        notifyDataSetChanged();

                    }


                }
            });


        }

        @Override
        public int getItemCount() {
            return deviceContactList.size();
        }

        /**
         * Caches the row's child views so binding does not repeat the lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private View view;
            private ImageView patientAvtar;
            private TextView contactname;
            private TextView contactEmail;
            private ImageView selectedIcon;

            private ViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;

                patientAvtar = (ImageView) view.findViewById(R.id.patient_avtar);
                contactname = (TextView) view.findViewById(R.id.contactname);
                contactEmail = (TextView) view.findViewById(R.id.contactEmail);

                selectedIcon = (ImageView) view.findViewById(R.id.selectedIcon);

            }
        }
    }

    /**
     * One list row. isSelected is set by the preselect pass in onCreateView and toggled by taps.
     */
    private class DeviceContact {


        private String contactName;
        private String contactEmail;
        private String photoUri;
        private boolean isSelected;


    }
}
