// Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database, not served):
// TIMESTAMP is a placeholder that the database replaces with the time of the write in
// milliseconds since the epoch (see Store.toTree).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /**
     * Filled from this device's clock here, not the server's.
     */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
