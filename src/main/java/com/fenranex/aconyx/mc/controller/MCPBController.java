/*
 * Reads contacts from the Android contacts provider and the SIM contact provider, turns the rows
 * into Address objects, and either stores them through MobileCare.getMCStorage() or returns one
 * for a number lookup. savePhoneBookContacts and saveSimContactsFromDB each build a fresh list and
 * hand it to insertPhoneBookContacts, the first passing true and the second false.
 * getAddressDetails resolves a number in a fixed order: the PhoneLookup provider, then the SIM
 * list, then stored users whose contact type is "1". The loadContactPhoto and
 * loadNativeContactPhoto methods fill an ImageView with a rounded contact photo, or with a text
 * drawable built from the name when no photo can be read. The only shared state is the lazily
 * created singleton, and the two save methods are synchronized on it so they cannot run at the
 * same time.
 */
package com.fenranex.aconyx.mc.controller;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Address.PhoneBookType;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MCPBController {

    private static final String TAG = "MCPBController";

    /**
     * Lazily created by getInstance; the static synchronized getter ensures that at most one
     * instance exists even when several threads ask at once.
     */
    private static MCPBController sMCPBControllerInstance;

    public static synchronized MCPBController getInstance() {
        if (sMCPBControllerInstance == null)
            sMCPBControllerInstance = new MCPBController();
        return sMCPBControllerInstance;
    }

    /**
     * Maps each phone row's type (DATA2) to its number (DATA1) for one contact id. Rows with the
     * same type overwrite each other, so of two mobile numbers only the one the cursor returns
     * last is kept. On any exception it logs and returns what it has gathered so far, which may be
     * empty.
     */
    private Map<Integer, String> getAllPhoneNumbers(Context context, String contactId) {
        Map<Integer, String> phoneNoColl = new HashMap<>();
        Cursor phones = null;
        try {
            phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                            + " = ?",
                    new String[]{contactId}, null);
            // A null cursor makes this call throw; the catch below logs it and the empty map is
            // returned.
            while (phones.moveToNext()) {
                int type = phones
                        .getInt(phones
                                .getColumnIndexOrThrow(ContactsContract.Data.DATA2));
                String phoneNumber = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.Data.DATA1));
                phoneNoColl.put(type, phoneNumber);
            }

        } catch (Exception e) {
            LogAdapter.trace(TAG, e);
        } finally {
            if(phones!=null)
                phones.close();
        }
        return phoneNoColl;
    }

    /**
     * Without read-contacts permission it returns before touching storage. It creates one Address
     * per phone row rather than per contact, so a contact with three numbers yields three
     * Addresses that share the same userId.
     */
    public synchronized void savePhoneBookContacts(Context context) {
        if(!PermissionHelper.validateReadContacsPermission(context)){
            return;
        }
        List<Address> lAddresses = new ArrayList<Address>();
        LogAdapter.debug("MCPBController.fetchPhoneBookContactsFromDB", "Refreshing PB contact list");
        Cursor contacts = null;
        Cursor phones = null;

        try {

            // Only contacts flagged as having a phone number are read, sorted by display name
            // using the localized collation; the projection holds exactly the three columns read
            // below.
            contacts = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER},
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
                            + "='1'", null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                            + " COLLATE LOCALIZED ASC");
            String contactId = null;
            String name = null;
            while (contacts.moveToNext()) {
                try {
                    contactId = contacts.getString(
                            contacts.getColumnIndexOrThrow(
                                    ContactsContract.Data._ID));

                    name = contacts
                            .getString(contacts
                                    .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                } catch (IllegalArgumentException e) {
                    LogAdapter.trace(TAG, e);
                }
                // Rows without an id are skipped because both the phone query and the photo URI
                // need one.
                if (contactId == null)
                    continue;

                String hasPhone = contacts
                        .getString(contacts
                                .getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // A non-numeric value makes parseInt throw; the outer catch logs it and the scan
                // ends there, but the addresses gathered so far are still stored below.
                if (Integer.parseInt(hasPhone) > 0) {
                    // Query all phone numbers of this contact
                    try {
                        // The cursor is reassigned for each contact and closed in the inner
                        // finally, so at most one phone cursor is open at any time.
                        phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactId},
                                null);

                        while (phones.moveToNext()) {
                            int type = phones.getInt(phones
                                    .getColumnIndexOrThrow(ContactsContract.Data.DATA2));
                            String phoneNumber = phones.getString(phones
                                    .getColumnIndexOrThrow(ContactsContract.Data.DATA1));

                            Address address = new Address();
                            // A blank display name falls back to the number, so every stored row
                            // carries a non-empty last name.
                            if (name != null && name.trim().length() != 0)
                                address.setLastName(name);
                            else
                                address.setLastName(phoneNumber);
                            address.setPhoneNumber(phoneNumber);
                            // Only mobile, work and home get their own localized label; every
                            // other provider type, such as work mobile or fax, gets the "other"
                            // label.
                            if (type == Phone.TYPE_MOBILE) {
                                address.setPhoneNumberType(context.getString(R.string.mobile_colon));
                            } else if (type == Phone.TYPE_WORK) {

                                address.setPhoneNumberType(context.getString(R.string.work_colon));
                            } else if (type == Phone.TYPE_HOME) {
                                address.setPhoneNumberType(context.getString(R.string.home_colon));
                            } else {
                                address.setPhoneNumberType(context.getString(R.string.other_colon));
                            }

                            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                            address.setPhoneContactPhotoUri(photoUri.toString());

                            address.setUserId(contactId);
                            address.setAddressType(6);
                            address.setPhnBookType(Address.PhoneBookType.PHONE);
                            address.setMCStatus(6); // by default all contacts are offline
                            address.setSipStatus(0);
                            lAddresses.add(address);
                        }
                    } catch (Exception e) {
                        // A failure on one contact is logged and the outer loop moves on to the
                        // next contact.
                        LogAdapter.trace(TAG, e);
                    } finally {
                        if (phones != null)
                            phones.close();
                    }
                }
            }

        } catch (Exception e) {
            LogAdapter.trace(TAG + ".fetchPhoneBookContactsFromDB", e);
        } finally {
            if (contacts != null)
                contacts.close();
        }

        try {
            // The list is stored even when it is empty, for example when the contacts query
            // failed. The true flag differs from the false flag used by saveSimContactsFromDB.
            MobileCare.getMCStorage().insertPhoneBookContacts(lAddresses, true);
        } catch (UnavailableStorageException e) {
            LogAdapter.debug("fetchPhoneBookContactsFromDB", e.getMessage());
        }
    }

    /**
     * Returns null for a null or blank number, for a number that normalizes to nothing, or when
     * read-contacts permission is missing. Otherwise it tries PhoneLookup, then the SIM, then
     * stored users, and returns the first hit.
     */
    public Address getAddressDetails(Context context, String f_strCalledPartyNumber) {
        if (f_strCalledPartyNumber == null || f_strCalledPartyNumber.trim().isEmpty())
            return null;

        // Normalization happens before the permission check and the lookup, so every later step
        // and the returned Address use the cleaned number instead of the caller's string.
        f_strCalledPartyNumber = MCController.getInstance().removeSplCharFromIPBXNum(f_strCalledPartyNumber);

        if (f_strCalledPartyNumber == null || f_strCalledPartyNumber.trim().length() == 0)
            return null;

        if (!PermissionHelper.validateReadContacsPermission(context)) {
            return null;
        }

        String name = null;
        String userId = null;
        Cursor cursor = null;
        try {
            // define the columns I want the query to return
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};

            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(f_strCalledPartyNumber));

            LogAdapter.verbose("MCPBController", "Fetching address details for contact number :: " + f_strCalledPartyNumber);
            // query for the called ID
            cursor =
                    context.getContentResolver().query(contactUri, projection, null,
                            null, null);

            // if the query returns 1 or more results
            // return the first result
            if (cursor != null) {

                // Only the first match is used; when several contacts share a number, whichever
                // the provider lists first wins.
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, so the guard leaves the
                    // value null instead of throwing.
                    if (cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME) >= 0)
                        name =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    if (cursor.getColumnIndex(ContactsContract.PhoneLookup._ID) >= 0)
                        userId =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
            } else {
                LogAdapter.debug("MCPBController", "REDIRECTING ::No record found for " + f_strCalledPartyNumber);
                // A null cursor goes straight to the SIM, and its result is returned as is; the
                // stored-user fallback below is not tried on this path. The finally block still
                // runs before the return.
                return getSimAddressDetails(context, f_strCalledPartyNumber);
            }
        } catch (Exception ex) {
            // After an exception userId is still null, so control falls through to the SIM and
            // storage fallbacks below.
            LogAdapter.trace("MCPBController", ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        // This is reached when PhoneLookup found no row or the row had no id. The SIM result wins;
        // stored users are only searched when the SIM search returns null.
        if (userId == null) {
            LogAdapter.debug("MCPBController", "REDIRECTING TO SIM :: No contact id found for " + f_strCalledPartyNumber);
            Address addr = getSimAddressDetails(context, f_strCalledPartyNumber);
            if (addr == null) {
                ArrayList<Address> addrS = null;
                try {
                    addrS = MobileCare.getMCStorage().getUsersByPhoneNumber(f_strCalledPartyNumber);
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                }
                if (addrS != null && addrS.size() > 0) {
                    for (Address address : addrS) {
                        // Only the first stored address whose contact type is "1" is returned; any
                        // other matches are ignored.
                        if (address.getContactType().equals("1")) {
                            return address;
                        }
                    }
                }
                return null;
            } else
                return addr;
        }
        Address address = new Address();
        // name may be null when the column was absent, and it is passed on unchanged.
        setNameForPBContact(address, name);
        address.setPhoneNumber(f_strCalledPartyNumber);
        address.setUserId(userId);
        address.setAddressType(6);
        address.setPhnBookType(Address.PhoneBookType.PHONE);
        LogAdapter.debug("MCPBController", "Returning with contact details :: " + address);
        return address;

    }

    /**
     * Scans every SIM entry and compares its digits-only number with the normalized input by exact
     * equality. For example, "+1 (555) 010-0199" becomes "15550100199" and matches only an input
     * that normalizes to exactly that string.
     */
    private Address getSimAddressDetails(Context context, String f_strCalledPartyNumber) {
        if (f_strCalledPartyNumber == null || f_strCalledPartyNumber.trim().isEmpty()) {
            return null;
        }
        f_strCalledPartyNumber = MCController.getInstance().removeSplCharFromIPBXNum(f_strCalledPartyNumber);
        if (f_strCalledPartyNumber == null || f_strCalledPartyNumber.trim().length() == 0)
            return null;
        Address address = null;
        Cursor cursor = null;
        String name = null;
        String userId = null;
        String number = null;
        try {
            // This is the same SIM contact provider that saveSimContactsFromDB reads.
            Uri icc = Uri.parse("content://icc/adn");


            LogAdapter.verbose("MCPBController", "Fetching SIM address details for contact number :: " + f_strCalledPartyNumber);
            cursor = context.getContentResolver().query(icc, null, null, null, null);
            // With no SIM provider result it returns null, which makes getAddressDetails move on
            // to stored users.
            if (cursor == null) {
                LogAdapter.debug("MCPBController", "RETURNING ::No record SIM found for " + f_strCalledPartyNumber);
                return null;
            }
            if (cursor != null) {
                LogAdapter.verbose("MCPBController.Sim Contact", "total: " + cursor.getCount());
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex("name") >= 0)
                        name =
                                cursor.getString(cursor.getColumnIndex("name"));
                    if (cursor.getColumnIndex("_id") >= 0)
                        userId =
                                cursor.getString(cursor.getColumnIndex("_id"));

                    if (cursor.getColumnIndex("number") >= 0)
                        number =
                                cursor.getString(cursor.getColumnIndex("number"));
                    // Removing every non-digit also drops a leading plus sign and any separators,
                    // so both sides of the comparison below are plain digits.
                    if (number != null)
                        number = number.replaceAll("\\D", "");
                    if (number != null)
                        number = number.replaceAll("&", "");
                    // Pipe characters are removed from SIM names before they are used.
                    if (name != null)
                        name = name.replace("|", "");
                    // The loop does not stop at a match, so when several SIM entries carry the
                    // same number the last one replaces the earlier ones.
                    if (userId != null && number != null && number.equals(f_strCalledPartyNumber)) {
                        LogAdapter.debug("MCPBController", "Found details for id :: " + userId + " number :: " + number + " name :: " + name);
                        address = new Address();
                        setNameForPBContact(address, name);
                        address.setPhoneNumber(f_strCalledPartyNumber);
                        address.setUserId(userId);
                        address.setAddressType(6);
                        // The SIM type lets loadContactPhoto skip photo loading for this address.
                        address.setPhnBookType(Address.PhoneBookType.SIM);
                    }
                }
            }
        } catch (Exception ex) {
            LogAdapter.trace("MCPBControllerException while parsing sim addr details!", ex);

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        LogAdapter.debug("MCPBController", "Returning with contact details :: " + address);
        return address;
    }

    /**
     * When the name mode is 1 the name goes into the last name, otherwise into the first name. The
     * other field is set to an empty string so that only one field carries the name.
     */
    private void setNameForPBContact(Address addr, String name) {
        if (MobileCare.getAppUser().getNameMode() == 1) {
            addr.setLastName(name);
            addr.setFirstName("");
        } else {
            addr.setLastName("");
            addr.setFirstName(name);
        }
    }

    /**
     * It has the same permission gate as savePhoneBookContacts. It reads every SIM entry sorted by
     * name, builds one Address per usable row, and stores the list with the flag set to false.
     */
    public synchronized void saveSimContactsFromDB(Context context) {
        if(!PermissionHelper.validateReadContacsPermission(context)){
            return;
        }
        List<Address> addressList = new ArrayList<>();
        LogAdapter.debug("MCPBController.getSimContacts", "Refreshing SIM contact list");
        // fetch the contacts stored on the SIM and save them as phonebook contacts
        Cursor cursor = null;
        try {
            Uri icc = Uri.parse("content://icc/adn");
            cursor = context.getContentResolver().query(icc, null, null, null, "name COLLATE LOCALIZED ASC");
            String number = null;
            String userId = null;
            String name = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex("name") >= 0)
                        name =
                                cursor.getString(cursor.getColumnIndex("name"));
                    if (cursor.getColumnIndex("_id") >= 0)
                        userId =
                                cursor.getString(cursor.getColumnIndex("_id"));

                    if (cursor.getColumnIndex("number") >= 0)
                        number =
                                cursor.getString(cursor.getColumnIndex("number"));
                    if (number != null)
                        number = number.replaceAll("\\D", "");
                    if (number != null)
                        number = number.replaceAll("&", "");
                    if (name != null)
                        name = name.replace("|", "");

                    // Rows without an id or a number are skipped. A number made only of non-digits
                    // becomes an empty string and still passes this check.
                    if (userId != null && number != null) {
                        Address address = getNewContact(name, number, userId);
                        // SIM entries have no photo; loadContactPhoto shows a text drawable for
                        // the SIM type instead.
                        address.setPhoneContactPhotoUri(null);
                        address.setMCStatus(6); // by default all contacts are offline
                        address.setSipStatus(0);
                        addressList.add(address);
                    }
                }
            }
        } catch (Exception ex) {
            LogAdapter.trace("MCPBController.getSimContacts", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        LogAdapter.debug("MCPBController.getSimContacts", "Sim contact list size :: " + addressList.size());
        try {
            // An unavailable storage is only logged, so the SIM contacts read in this pass are not
            // kept.
            MobileCare.getMCStorage().insertPhoneBookContacts(addressList, false);
        } catch (UnavailableStorageException e) {
            LogAdapter.debug("fetchPhoneBookContactsFromDB", e.getMessage());
        }
    }

    /**
     * Uses the same blank-name fallback as savePhoneBookContacts, where the number becomes the
     * last name, but tags the address with the SIM type.
     */
    private Address getNewContact(String name, String phoneNumber, String userId) {
        Address address = new Address();
        if (name != null && name.trim().length() != 0)
            address.setLastName(name);
        else
            address.setLastName(phoneNumber);
        address.setPhoneNumber(phoneNumber);
        address.setUserId(userId);
        address.setAddressType(6);
        address.setPhnBookType(Address.PhoneBookType.SIM);
        return address;
    }

    /**
     * Returns false whenever sipLastName or searchString is null or empty, even if nativeName
     * would match. Otherwise it matches when nativeName starts with the search (case-sensitive),
     * when the whole sipLastName starts with it ignoring case, or when any space-separated word
     * does. For example, "Blue Harbor Team" with "har" fails on the whole name but matches the
     * word "Harbor".
     */
    public boolean isSearchStringPresentInName(String nativeName, String sipLastName,
                                               String searchString) {
        if (sipLastName == null || sipLastName.isEmpty() || searchString == null || searchString.isEmpty())
            return false;
        // first check the native name
        if (null != nativeName && !nativeName.isEmpty())
            if (nativeName.startsWith(searchString))
                return true;

        if (sipLastName.toLowerCase().startsWith(searchString.toLowerCase())) //ignore case
            return true;

        // trim() means that leading or trailing spaces alone do not start the word-by-word check.
        if (sipLastName.trim().contains(" ")) {
            StringTokenizer str1 = new StringTokenizer(sipLastName, " ");
            while (str1.hasMoreElements()) {
                String val = (String) str1.nextElement();
                if (val.toLowerCase().startsWith(searchString.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for an empty map. Otherwise it picks one number in the order mobile, work
     * mobile, work, home, other, and falls back to the first value in HashMap iteration order. For
     * example, {HOME, WORK} gives the work number.
     */
    private Address getContactWithNumber(Map<Integer, String> lPhoneData, String name) {
        Address address = null;
        if (lPhoneData.size() > 0) {
            address = new Address();
            address.setLastName(name);
            if (lPhoneData.containsKey(Phone.TYPE_MOBILE))
                address.setPhoneNumber(lPhoneData.get(Phone.TYPE_MOBILE));
            else if (lPhoneData.containsKey(Phone.TYPE_WORK_MOBILE))
                address.setPhoneNumber(lPhoneData.get(Phone.TYPE_WORK_MOBILE));
            else if (lPhoneData.containsKey(Phone.TYPE_WORK))
                address.setPhoneNumber(lPhoneData.get(Phone.TYPE_WORK));
            else if (lPhoneData.containsKey(Phone.TYPE_HOME))
                address.setPhoneNumber(lPhoneData.get(Phone.TYPE_HOME));
            else if (lPhoneData.containsKey(Phone.TYPE_OTHER))
                address.setPhoneNumber(lPhoneData.get(Phone.TYPE_OTHER));
            else
                address.setPhoneNumber(lPhoneData.values().iterator().next());

        }
        return address;
    }

    /**
     * SIM contacts always get the text drawable without any permission check. Without permission a
     * phone contact leaves the view unchanged. Otherwise the photo is read from the contact's
     * photo URI through MediaStore and rounded.
     */
    public void loadContactPhoto(Context context, long contactId, PhoneBookType acType,
    							ImageView imgView, String contactName) {
        if (acType.compareTo(PhoneBookType.SIM) == 0 ) {
            imgView.setImageDrawable(MCUtil.getTextDrawable(context, contactName));
            return;
        }

        if(!PermissionHelper.validateReadContacsPermission(context)){
            return;
        }

        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                Contacts.Photo.CONTENT_DIRECTORY);

        try {
            if (photoUri != null) {
                imgView.setImageDrawable(MCUtil.roundImage(MediaStore.Images.Media
                        .getBitmap(context.getContentResolver(), Uri.parse(photoUri.toString()))));
            }
        } catch (Exception e) {
            // If building the text drawable throws, it is tried once more and the method returns;
            // a second failure propagates to the caller.
            try {
                imgView.setImageDrawable(MCUtil.getTextDrawable(context,
                        contactName));
            } catch (Exception ex) {
                imgView.setImageDrawable(MCUtil.getTextDrawable(context, contactName));
                return;
            }
        }
        try{
            // This covers the case where roundImage returns null without throwing, so the view
            // still ends up with a drawable.
            if (imgView.getDrawable() == null) {
                imgView.setImageDrawable(MCUtil.getTextDrawable(context, contactName));
            }
        } catch (Exception ex) {
            imgView.setImageDrawable(MCUtil.getTextDrawable(context, contactName));
        }
    }

    /**
     * It works from a stored URI string and does no permission check. A null URI, a null rounded
     * picture or any load failure all fall back to the text drawable.
     */
    public void loadContactPhoto(Context context, PhoneBookType acType, String sPhotoUri,
                                 ImageView imgView, String contactName) {
        if (acType.compareTo(PhoneBookType.SIM) == 0 ) {
            imgView.setImageDrawable(MCUtil.getTextDrawable(context, contactName));
            return;
        }


        try {
            if (sPhotoUri != null) {
                RoundedBitmapDrawable picture = MCUtil.roundImage(MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(sPhotoUri)));
                if (picture == null) {
                    imgView.setImageDrawable(MCUtil.getTextDrawable(context, contactName));
                } else
                    imgView.setImageDrawable(picture);
            } else {
                imgView.setImageDrawable(MCUtil.getTextDrawable(context, contactName));
            }
        } catch (Exception e) {
            imgView.setImageDrawable(MCUtil.getTextDrawable(context,
                    contactName));
        }
    }

    /**
     * The photo URI is looked up in app storage by userId, such as the string saved by
     * savePhoneBookContacts. A storage failure is treated as having no photo.
     */
    public void loadContactPhoto(Context context, String userId,
                                 ImageView imgView, String contactName) {
        String sPhotoUri = null;
        try {
            sPhotoUri = MobileCare.getMCStorage().fetchContactPhotoUri(userId);
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
        if (sPhotoUri == null) {
            imgView.setImageDrawable(MCUtil.getTextDrawable(context,
                    contactName));
        } else {
            try {
                imgView.setImageDrawable(MCUtil.roundImage(MediaStore.Images.Media
                        .getBitmap(context.getContentResolver(), Uri.parse(sPhotoUri))));
            } catch (Exception e) {
                // If loading fails, the text drawable is applied only when the view is empty, so
                // an image already set on the view is kept.
                if (imgView.getDrawable() == null) {
                    imgView.setImageDrawable(MCUtil.getTextDrawable(context,
                            contactName));
                }
            }
        }
    }

    /**
     * Follows the same steps as the userId overload of loadContactPhoto: a stored URI lookup, a
     * rounded bitmap, and the text drawable on a missing URI or on a failure when the view is
     * empty.
     */
    public void loadNativeContactPhoto(Context context, String userId,
                                       ImageView imgView, String contactName) {
        String sPhotoUri = null;
        try {
            sPhotoUri = MobileCare.getMCStorage().fetchContactPhotoUri(userId);
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
        if (sPhotoUri == null) {
            imgView.setImageDrawable(MCUtil.getTextDrawable(context,
                    contactName));
        } else {
            try {
                imgView.setImageDrawable(MCUtil.roundImage(MediaStore.Images.Media
                        .getBitmap(context.getContentResolver(), Uri.parse(sPhotoUri))));
            } catch (Exception e) {
                if (imgView.getDrawable() == null) {
                    imgView.setImageDrawable(MCUtil.getTextDrawable(context,
                            contactName));
                }
            }
        }
    }
}
