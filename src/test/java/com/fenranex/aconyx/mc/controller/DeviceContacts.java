/*
 * Answers the contact queries made by the code under test with fixed cursors, choosing by URI
 * path. A phone-lookup path finds Ann only by the digits 5550199. A phones path returns the
 * numbers of the contact id passed as the first selection argument. Any other path lists both
 * contacts. install must run before the code reads contacts, since Robolectric resolves the
 * contacts authority only once this class is registered. Insert, update, delete and getType change
 * nothing and report nothing.
 */
package com.fenranex.aconyx.mc.controller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's contacts as ContactsContract serves them (Robolectric has no contacts provider):
 * Ann Baker with a mobile and a work number, and an unnamed contact with a home number; the
 * number lookup knows Ann's mobile number.
 */
public class DeviceContacts extends ContentProvider {

    /** Registers the provider under the contacts authority. */
    public static void install() {
        // Registration ties URIs under ContactsContract.AUTHORITY to this class, so
        // content-resolver queries from the app reach query below.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Returns true so the provider counts as loaded; there is no state to build.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A lookup URI carries the number as its last path segment, so a number that still holds
        // punctuation, such as 555-0199, gets an empty cursor.
        if (uri.getPath().startsWith("/phone_lookup/")) {
            MatrixCursor found = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID});
            if (uri.getLastPathSegment().equals("5550199")) {
                // The _ID 11 matches Ann's row in the contact list below, so the lookup and the
                // list agree on who she is.
                found.addRow(new Object[] {"Ann Baker", "11"});
            }
            return found;
        }
        if (uri.getPath().startsWith("/data/phones")) {
            MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.Data.DATA1, ContactsContract.Data.DATA2});
            // The contact id comes from the first selection argument, not the URI, so args must be
            // non-null with at least one entry; ids other than 11 and 12 get an empty cursor.
            if ("11".equals(args[0])) {
                phones.addRow(new Object[] {"555-0199", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
                // These numbers keep their punctuation, as a device would store them; DATA2 holds
                // the phone-type constant.
                phones.addRow(new Object[] {"(555) 0100", ContactsContract.CommonDataKinds.Phone.TYPE_WORK});
            } else if ("12".equals(args[0])) {
                phones.addRow(new Object[] {"5550177", ContactsContract.CommonDataKinds.Phone.TYPE_HOME});
            }
            return phones;
        }
        MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
        contacts.addRow(new Object[] {"11", "Ann Baker", "1"});
        // A single space as the display name gives a contact with no usable name, which the
        // phone-book copy then names by its number.
        contacts.addRow(new Object[] {"12", " ", "1"});
        return contacts;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
