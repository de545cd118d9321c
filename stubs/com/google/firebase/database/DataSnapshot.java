// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served):
// an unchanging copy of what a location (or query) held when an event was made. getValue() gives
// String, Boolean, Long (whole numbers), Double or a Map of those; getValue(Class) reads it into
// the class as Beans describes. Children come in key order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return key;
    }

    /**
     * The real client returns a List when the keys are mostly consecutive integers from 0; here
     * children always come back as a HashMap.
     */
    public Object getValue() {
        return Beans.plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Beans.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        List<String> keys = Store.split(path);
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), Store.at(node, keys));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Store.children(node).entrySet()) {
            children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return Store.children(node).size();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
