// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not
// served). The in-process database never cancels a listener, so no DatabaseError is ever made;
// the type exists for the listeners' onCancelled.
package com.google.firebase.database;

/**
 * No getMessage, getCode or toException, unlike the real class.
 */
public final class DatabaseError {

    private DatabaseError() {
    }
}
