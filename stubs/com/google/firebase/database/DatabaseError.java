// Stand-in for Firebase Realtime Database: the error handed to onCancelled / onComplete.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
