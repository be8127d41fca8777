// Stand-in for Firebase Realtime Database's Query (not served here): a path plus the filters the
// code uses (orderByChild with startAt/endAt, limitToLast), read from the in-memory server.
// Children order by key, or by the ordering child's value (null, false, true, numbers, strings,
// maps) and then by key. keepSynced does nothing: everything is in memory.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final String path;
    private final String orderBy;
    private final Double start;
    private final Double end;
    private final int limit;

    Query(String path, String orderBy, Double start, Double end, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, start, end, limit);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value, end, limit);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, start, end, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, null, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, null, false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, null, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    /** The node's current value with this query's order and filters applied. */
    Object read() {
        Object value = FirebaseDatabase.read(path);
        // Without orderByChild the raw node comes back, so startAt, endAt and limitToLast are
        // ignored here, whereas Firebase still applies limitToLast to the children in its default
        // order.
        if (orderBy == null || !(value instanceof Map)) {
            return value;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            Object v = order(e.getValue());
            if ((start == null || compare(v, start) >= 0) && (end == null || compare(v, end) <= 0)) {
                entries.add(e);
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = Query.compare(order(a.getValue()), order(b.getValue()));
                // Ties fall back to plain string order of the keys here, whereas Firebase puts
                // keys that parse as 32-bit integers first, in numeric order.
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries.subList(limit > 0 ? Math.max(0, entries.size() - limit) : 0, entries.size())) {
            result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object order(Object child) {
        return FirebaseDatabase.children(child).get(orderBy);
    }

    private static int compare(Object a, Object b) {
        int c = rank(a) - rank(b);
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
