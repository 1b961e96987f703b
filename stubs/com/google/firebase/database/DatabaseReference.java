// Stand-in for Firebase Realtime Database: a location in the tree, for reads, writes and transactions.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // Keys are not checked here; the library throws on keys with '.', '#', '$', '[' or ']'.
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /** A child with a new key: unique, and later keys sort after earlier ones. Nothing is written. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return database.write(Collections.singletonMap(path, FirebaseDatabase.toPlain(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes every path (relative to this one) at once; a null value deletes that path. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, FirebaseDatabase.toPlain(e.getValue()));
        }
        return database.write(writes);
    }

    public void runTransaction(Transaction.Handler handler) {
        // doTransaction runs once here; the library may run it again until the server accepts a
        // result.
        database.transact(this, handler);
    }
}
