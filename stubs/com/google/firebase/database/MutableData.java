// Stand-in for Firebase Realtime Database: the value a transaction reads and changes.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.fromPlain(value, valueType);
    }

    public void setValue(Object value) {
        this.value = FirebaseDatabase.toPlain(value);
    }
}
