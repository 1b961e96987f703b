// Stand-in for Firebase Cloud Storage: the bucket is the folder files/firebase-storage of the app.
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        // Makes a new instance on each call, unlike Firebase, which returns a shared one.
        return new FirebaseStorage(new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage"));
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
