// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path in the
// in-memory server. Writes return tasks that complete on the main looper; push() keys are unique
// and sort in creation order (8 characters of time, 4 of a per-millisecond count, 8 random).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static int pushCount;

    DatabaseReference(String path) {
        super(path, null, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            pushCount = now == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = now;
            for (int shift = 42; shift >= 0; shift -= 6) {
                key.append(PUSH_CHARS.charAt((int) (now >> shift) & 63));
            }
            for (int shift = 18; shift >= 0; shift -= 6) {
                key.append(PUSH_CHARS.charAt((pushCount >> shift) & 63));
            }
        }
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(random.nextInt(64)));
        }
        return child(key.toString());
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.write(Collections.singletonMap(path, value));
    }

    /** Each key may be a path below this one ("a/b/c"); all writes apply together. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, e.getValue());
        }
        return FirebaseDatabase.write(writes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }
}
