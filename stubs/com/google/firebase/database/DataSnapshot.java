// Stand-in for Firebase Realtime Database: an immutable copy of the data at a location or query.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    Object plain() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public String getKey() {
        return key;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public DataSnapshot child(String path) {
        List<String> parts = FirebaseDatabase.split(path);
        return new DataSnapshot(parts.get(parts.size() - 1), FirebaseDatabase.get(value, parts));
    }

    public Object getValue() {
        // Maps stay maps here even with keys 0, 1, 2; the library returns such data as a List.
        return FirebaseDatabase.fromPlain(value, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.fromPlain(value, valueType);
    }
}
