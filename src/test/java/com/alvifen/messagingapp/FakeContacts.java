/*
 * Serves the device's contacts to the app in tests. install() registers an instance under
 * ContactsContract.AUTHORITY and add() appends contacts. query() answers the unfiltered
 * Phone.CONTENT_URI query with every row as id, display name and number. Any other URI or a
 * selection throws, so a change in how the app asks for contacts fails loudly, and inserts,
 * deletes and updates are refused.
 */
package com.alvifen.messagingapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts provider for tests: one phone row per added contact, answered to Phone.CONTENT_URI. */
public class FakeContacts extends ContentProvider {
    /**
     * Rows in add order, each laid out as id, name, number to match the cursor's columns.
     */
    private final List<Object[]> rows = new ArrayList<>();

    /** Registers the provider under the contacts authority, where the app's queries go. */
    public static FakeContacts install() {
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    public FakeContacts add(String name, String number) {
        // Ids start at 1 and follow add order, so the third contact added gets id 3; duplicate
        // names or numbers are kept.
        rows.add(new Object[]{rows.size() + 1, name, number});
        return this;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider was created.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection arguments and sort order are ignored: every row comes back with
        // all three columns, in add order.
        if (!Phone.CONTENT_URI.equals(uri) || selection != null) {
            throw new IllegalArgumentException("not served by the fake: " + uri + " " + selection);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
