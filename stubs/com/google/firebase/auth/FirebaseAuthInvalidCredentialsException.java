// Stand-in for Firebase Authentication: the failure the sign-in screens tell apart by type.
package com.google.firebase.auth;

/**
 * Message only; the library's also carries an error code.
 */
public class FirebaseAuthInvalidCredentialsException extends Exception {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
