// Stand-in for Cloud Functions for Firebase: the result of a call (deleteUserData returns no data).
package com.google.firebase.functions;

public class HttpsCallableResult {
    HttpsCallableResult() {
    }
}
