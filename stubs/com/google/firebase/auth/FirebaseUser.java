// Stand-in for Firebase Authentication: the signed-in account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    /** Gives this account the credential's email, unless another account has it. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(uid, credential);
    }

    /** Removes the account; signs out if it is the current one. */
    public Task<Void> delete() {
        // Never fails here; the library can demand a recent sign-in first.
        return auth.delete(uid);
    }
}
