// Stand-in for Cloud Functions for Firebase: the callables run on the device, against the database and sign-in stand-ins.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private FirebaseFunctions() {
    }

    /**
     * Makes a new instance on each call, unlike Firebase, which hands back one shared instance.
     */
    public static FirebaseFunctions getInstance() {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
