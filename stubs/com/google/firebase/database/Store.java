// Part of the stand-in for Firebase Realtime Database (not served): the one in-process database
// that every FirebaseDatabase reference reads and writes, with its listeners.
//
// The tree: a location holds nothing (null), a leaf (String, Boolean, Long for whole numbers,
// Double for others) or a map of key -> child, sorted in the database's key order (keys that are
// 32-bit integers first, by value, then the others as strings). A map is never changed once it is
// in the tree: a write copies the maps along its path, so a snapshot can keep the maps it was
// given. A location left without children disappears.
//
// Events: each write compares, for every listener, what it sees before and after the write, and
// posts to the main Looper the onChildRemoved, onChildAdded and onChildChanged calls (child
// listeners) for what differs, then one onDataChange (value listeners), as the real client raises
// value events last; then it completes the write's Task. Nothing is called before the call that caused it has returned. A listener removed
// before a posted call runs is not called.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * No write here can be refused, so no Task fails and no onCancelled is raised, unlike the real
 * client, whose writes and listeners the server's security rules can reject.
 */
final class Store {

    /** Sorted like the ASCII characters they stand for, so that push keys sort by creation. */
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null) {
                return -1;
            }
            if (y != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static long lastPushTime;
    private static long pushCount;

    private Store() {
    }

    /** For FirebaseDatabase.resetForTests: an empty database without listeners. */
    static synchronized void reset() {
        root = null;
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- writes ----

    /** setValue / removeValue: value (null deletes) replaces what is at path. */
    static synchronized Task<Void> set(List<String> path, Object value) {
        return commit(put(root, path, 0, toTree(value, System.currentTimeMillis())));
    }

    /** updateChildren: each key (a relative path) of children is set, the rest is kept. */
    static synchronized Task<Void> update(List<String> path, Map<String, Object> children) {
        long now = System.currentTimeMillis();
        Object tree = root;
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(split(entry.getKey()));
            tree = put(tree, childPath, 0, toTree(entry.getValue(), now));
        }
        return commit(tree);
    }

    private static Task<Void> commit(Object newRoot) {
        Object oldRoot = root;
        root = newRoot;
        // As in the real client, a write's child events come first and its value events last.
        for (Registration registration : new ArrayList<>(registrations)) {
            Object before = view(oldRoot, registration.query);
            Object after = view(newRoot, registration.query);
            if (registration.childListener != null && !same(before, after)) {
                postChildChanges(registration, children(before), children(after));
            }
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            Object after = view(newRoot, registration.query);
            if (registration.valueListener != null && !same(view(oldRoot, registration.query), after)) {
                postValue(registration, registration.valueListener, snapshot(registration.query, after));
            }
        }
        // The real client completes a write's Task only when the server has acknowledged it, so it
        // stays pending while offline; here it completes on the next main-thread turn.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll(children(node));
        }
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * A written value as the database keeps it: numbers as Long when whole, else Double;
     * ServerValue.TIMESTAMP as now; maps and objects (through Beans) as maps without null or
     * empty children.
     */
    static Object toTree(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) < 9.0e18) {
                return (long) number;
            }
            return number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // The real client writes a List as children keyed "0", "1" and so on, an enum as its name,
        // and throws on map keys that are not strings; here lists and enums go through Beans.write
        // and keys are turned into strings.
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : Beans.write(value);
        if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
            return now;
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object child = toTree(entry.getValue(), now);
            if (child != null) {
                children.put(String.valueOf(entry.getKey()), child);
            }
        }
        return children.isEmpty() ? null : children;
    }

    // ---- reads and listeners ----

    static synchronized void addValueListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener, null);
        registrations.add(registration);
        postValue(registration, listener, snapshot(query, view(root, query)));
    }

    static synchronized void addSingleValueListener(Query query, ValueEventListener listener) {
        postValue(new Registration(query, listener, null), listener, snapshot(query, view(root, query)));
    }

    static synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, null, listener);
        registrations.add(registration);
        postChildChanges(registration, Collections.<String, Object>emptyMap(), children(view(root, query)));
    }

    static synchronized void removeListener(Query query, Object listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.path.equals(query.path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    private static void postValue(final Registration registration, final ValueEventListener listener,
                                  final DataSnapshot snapshot) {
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static void postChildChanges(final Registration registration, Map<String, Object> before,
                                         Map<String, Object> after) {
        final ChildEventListener listener = registration.childListener;
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                final DataSnapshot removed = new DataSnapshot(entry.getKey(), entry.getValue());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildRemoved(removed);
                        }
                    }
                });
            }
        }
        List<Runnable> changes = new ArrayList<>();
        String previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            final DataSnapshot child = new DataSnapshot(entry.getKey(), entry.getValue());
            final String previousKey = previous;
            Object old = before.get(entry.getKey());
            if (old == null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildAdded(child, previousKey);
                        }
                    }
                });
            } else if (!old.equals(entry.getValue())) {
                changes.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildChanged(child, previousKey);
                        }
                    }
                });
            }
            previous = entry.getKey();
        }
        for (Runnable change : changes) {
            post(change);
        }
    }

    private static DataSnapshot snapshot(Query query, Object node) {
        return new DataSnapshot(query.path.isEmpty() ? null : query.path.get(query.path.size() - 1), node);
    }

    /** What a query sees in tree: the node at its path, or only its matching children. */
    private static Object view(Object tree, Query query) {
        Object node = at(tree, query.path);
        if (query.equalTo == null) {
            return node;
        }
        TreeMap<String, Object> matching = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : children(node).entrySet()) {
            Object value = query.orderByKey ? entry.getKey() : at(entry.getValue(), split(query.orderByChild));
            if (query.equalTo.equals(value)) {
                matching.put(entry.getKey(), entry.getValue());
            }
        }
        return matching.isEmpty() ? null : matching;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** "a/b//c" -> [a, b, c] */
    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        try {
            Integer value = Integer.valueOf(key);
            return value.toString().equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A new key made on the client: 8 characters of time in milliseconds and 12 of a counter
     * that never goes back, both in PUSH_CHARS, so keys are unique and sort in creation order.
     */
    static synchronized String pushKey() {
        long time = Math.max(System.currentTimeMillis(), lastPushTime);
        lastPushTime = time;
        pushCount++;
        return encode(time, 8) + encode(pushCount, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(chars);
    }
}
