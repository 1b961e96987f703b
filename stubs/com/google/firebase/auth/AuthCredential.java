// Stand-in for Firebase Authentication: a credential from another provider, known here by its email.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}
