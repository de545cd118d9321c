// Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database, not
// served): told of the direct children of a location as they are added, changed or removed.
// previousChildName is the key of the child before this one in key order (null for the first).
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /**
     * Never called by this in-process database, which keeps key order.
     */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
