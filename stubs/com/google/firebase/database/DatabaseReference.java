// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not
// served): a location in the one in-process database. setValue replaces, updateChildren merges
// the given keys, removeValue (or a null value) deletes; each returns a Task that completes on
// the main thread after the listeners have been told (see Store).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, false, null);
    }

    /**
     * The real client throws on keys holding '.', '#', '$', '[' or ']'; here any text is taken as
     * a key.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Store.split(pathString));
        return new DatabaseReference(childPath);
    }

    public DatabaseReference push() {
        return child(Store.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return Store.set(path, value);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return Store.update(path, update);
    }

    public Task<Void> removeValue() {
        return Store.set(path, null);
    }
}
