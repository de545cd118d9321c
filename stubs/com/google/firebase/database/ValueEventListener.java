// Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database, not
// served): told the whole value at a location (or query) when added and after each change to it.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
