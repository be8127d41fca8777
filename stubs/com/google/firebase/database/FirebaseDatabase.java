// Stand-in for Firebase Realtime Database's FirebaseDatabase (not served here): it is also the
// server, one in-memory tree per process. Values are stored as nested maps sorted by key with
// String, Boolean, Long (whole numbers) and Double leaves; POJOs go through gson, honouring
// @Exclude. Writes apply at once, then listeners hear them on the main looper and the write's
// task completes there. goOffline() applies the onDisconnect() writes; ".info/connected" follows
// goOnline/goOffline and starts true.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the whole database as one static in-memory tree of sorted maps, shared by every reference
 * in the process; nothing is sent over a network or kept after the process ends. Writes change the
 * tree under the class lock and then re-read each kept listener's query, posting a report to the
 * main looper only when its value differs.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    if (f.getAnnotation(Exclude.class) != null) {
                        return true;
                    }
                    String name = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
                    for (Method m : f.getDeclaringClass().getDeclaredMethods()) {
                        if ((m.getName().equals("get" + name) || m.getName().equals("is" + name))
                                && m.getParameterTypes().length == 0 && m.isAnnotationPresent(Exclude.class)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> c) {
                    return false;
                }
            }).create();

    private static Object root = set(null, new String[]{".info", "connected"}, 0, true);
    private static final List<Listen> listens = new ArrayList<>();
    private static final Map<String, Object> disconnects = new LinkedHashMap<>();

    private final FirebaseApp app = new FirebaseApp();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /**
     * Does nothing, unlike Firebase, which then caches data on disk across restarts.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /**
     * The path is not checked for forbidden characters, unlike Firebase, which throws
     * DatabaseException for an invalid path.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    public FirebaseApp getApp() {
        return app;
    }

    public void goOnline() {
        write(Collections.singletonMap(".info/connected", (Object) true));
    }

    public void goOffline() {
        synchronized (FirebaseDatabase.class) {
            Map<String, Object> writes = new LinkedHashMap<>(disconnects);
            disconnects.clear();
            writes.put(".info/connected", false);
            write(writes);
        }
    }

    /** One registered listener, with the value it last reported. */
    static class Listen {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        volatile boolean active = true;

        Listen(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    /** Reports the current data to the listener, and keeps it informed when keep is true. */
    static synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean keep) {
        Listen l = new Listen(query, value, child);
        if (keep) {
            listens.add(l);
        }
        dispatch(l, true);
    }

    static synchronized void unlisten(String path, Object listener) {
        for (Iterator<Listen> it = listens.iterator(); it.hasNext(); ) {
            Listen l = it.next();
            if (l.query.path.equals(path) && (l.value == listener || l.child == listener)) {
                l.active = false;
                it.remove();
            }
        }
    }

    static synchronized void onDisconnect(String path, Object value) {
        disconnects.remove(path);
        disconnects.put(path, value);
    }

    /** Applies the writes (path to value, null removes), then tells the listeners. */
    static Task<Void> write(Map<String, ?> writes) {
        synchronized (FirebaseDatabase.class) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ?> e : writes.entrySet()) {
                root = set(root, keys(e.getKey()), 0, normalize(e.getValue(), now));
            }
            for (Listen l : listens) {
                dispatch(l, false);
            }
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /** A copy of the node at path, or null. */
    static synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    private static void dispatch(final Listen l, boolean initial) {
        final Object before = l.last;
        final Object now = l.query.read();
        l.last = now;
        if (!initial && (before == null ? now == null : before.equals(now))) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!l.active) {
                    return;
                }
                DatabaseReference ref = l.query.getRef();
                if (l.value != null) {
                    l.value.onDataChange(new DataSnapshot(ref, now));
                    return;
                }
                Map<String, Object> old = children(before);
                Map<String, Object> current = children(now);
                for (Map.Entry<String, Object> e : old.entrySet()) {
                    if (!current.containsKey(e.getKey())) {
                        l.child.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> e : current.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    if (!old.containsKey(e.getKey())) {
                        l.child.onChildAdded(snapshot, previous);
                    } else if (!old.get(e.getKey()).equals(e.getValue())) {
                        l.child.onChildChanged(snapshot, previous);
                    }
                    previous = e.getKey();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Puts value at keys[i..] under node; returns the new node, null once it is empty. */
    private static Object set(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? children(node) : new TreeMap<String, Object>();
        Object child = set(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> e : children(node).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    /** Turns a written value into the stored form, resolving ServerValue.TIMESTAMP to now. */
    private static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            double d = n.doubleValue();
            return d == Math.floor(d) && !Double.isInfinite(d) ? (Object) n.longValue() : (Object) d;
        }
        if (value instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(value)) {
                return now;
            }
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) {
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return normalize(plain(GSON.toJsonTree(value)), now);
    }

    private static Object plain(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
                map.put(child.getKey(), plain(child.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                // Arrays are stored as maps keyed "0", "1" and so on, so getValue() gives them
                // back as a Map, unlike Firebase, which can return a List for such keys.
                map.put(String.valueOf(i), plain(array.get(i)));
            }
            return map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
    }
}
