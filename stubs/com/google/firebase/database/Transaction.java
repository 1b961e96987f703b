// Stand-in for Firebase Realtime Database: runTransaction's handler and result.
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }

        public boolean isSuccess() {
            return data != null;
        }
    }

    /**
     * A null resultData gives a result that is not a success here; Firebase throws.
     */
    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
