// Stand-in for Firebase Cloud Storage: holds the snapshot type of a finished upload (putStream returns a Task of it).
package com.google.firebase.storage;

public class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
