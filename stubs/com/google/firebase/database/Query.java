// Stand-in for Firebase Realtime Database: a location read through an order, range and limit.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final Object NONE = new Object();
    private static final String BY_KEY = "$key";

    final FirebaseDatabase database;
    final List<String> path;
    private String orderBy;
    private Object start = NONE;
    private Object end = NONE;
    private int limit = -1;
    private boolean fromLast;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query with(String orderBy, Object start, Object end, int limit, boolean fromLast) {
        Query q = new Query(database, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    /**
     * Replaces any earlier order without complaint, where Firebase throws when a second orderBy is
     * set on one query.
     */
    public Query orderByChild(String childPath) {
        return with(childPath, start, end, limit, fromLast);
    }

    public Query orderByKey() {
        return with(BY_KEY, start, end, limit, fromLast);
    }

    public Query startAt(String value) {
        return with(orderBy, value, end, limit, fromLast);
    }

    public Query startAt(double value) {
        return with(orderBy, value, end, limit, fromLast);
    }

    public Query endAt(String value) {
        return with(orderBy, start, value, limit, fromLast);
    }

    public Query endAt(double value) {
        return with(orderBy, start, value, limit, fromLast);
    }

    public Query equalTo(String value) {
        return with(orderBy, value, value, limit, fromLast);
    }

    public Query equalTo(double value) {
        return with(orderBy, value, value, limit, fromLast);
    }

    /**
     * Accepts zero, negative or repeated limits, where Firebase throws on a limit below one or on
     * a second limit.
     */
    public Query limitToFirst(int limit) {
        return with(orderBy, start, end, limit, false);
    }

    public Query limitToLast(int limit) {
        return with(orderBy, start, end, limit, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    /**
     * Returns an already completed task read from the local data, where Firebase may fetch from
     * the server first.
     */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    /** The data under path; with an order, its children sorted by (value, key), cut to the range and limit. */
    DataSnapshot snapshot() {
        Object value = database.read(path);
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        boolean whole = orderBy == null && start == NONE && end == NONE && limit < 0;
        if (whole || !(value instanceof Map)) {
            return new DataSnapshot(key, whole ? value : null);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            Object v = sortValue(e);
            if ((start == NONE || FirebaseDatabase.compare(v, start) >= 0) && (end == NONE || FirebaseDatabase.compare(v, end) <= 0)) {
                children.add(e);
            }
        }
        children.sort((a, b) -> {
            int c = FirebaseDatabase.compare(sortValue(a), sortValue(b));
            return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
        });
        if (limit >= 0 && children.size() > limit) {
            children = fromLast ? children.subList(children.size() - limit, children.size()) : children.subList(0, limit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            result.put(e.getKey(), e.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        // With no order given, children sort by key here, where Firebase orders them by priority
        // first.
        if (orderBy == null || BY_KEY.equals(orderBy)) {
            return FirebaseDatabase.keyValue(child.getKey());
        }
        return FirebaseDatabase.get(child.getValue(), FirebaseDatabase.split(orderBy));
    }
}
