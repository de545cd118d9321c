// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not served): a
// location, optionally narrowed with orderByChild(child).equalTo(value) or
// orderByKey().equalTo(key) to the children that match. Children are always handed on in key
// order. Listeners are called on the main thread (see Store).
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> path;
    final String orderByChild;
    final boolean orderByKey;
    final String equalTo;

    Query(List<String> path, String orderByChild, boolean orderByKey, String equalTo) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.orderByKey = orderByKey;
        this.equalTo = equalTo;
    }

    /**
     * The real client throws on a second orderBy call and hands children on in the order of the
     * child's value; here the last call wins.
     */
    public Query orderByChild(String path) {
        return new Query(this.path, path, false, equalTo);
    }

    public Query orderByKey() {
        return new Query(path, null, true, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(path, orderByChild, orderByKey, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addValueListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addSingleValueListener(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.removeListener(this, listener);
    }

    /** The whole database is in this process, so every location is always synced. */
    public void keepSynced(boolean keepSynced) {
    }
}
