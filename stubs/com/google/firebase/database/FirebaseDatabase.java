// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not
// served): one database held in this process (Store), seen by every reference, with the
// listeners and Tasks of the real client (on the main thread, after the call returns).
//
// For tests only (not in the real API): resetForTests() empties the database and drops every
// listener, since Robolectric runs many tests in one JVM. The app never calls it.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** Kept as a flag only: the in-process database lives as long as the process anyway. */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        persistenceEnabled = isEnabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** For tests only: an empty database without listeners. */
    public static void resetForTests() {
        Store.reset();
    }
}
