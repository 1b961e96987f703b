// Stand-in for Firebase Authentication: accounts (uid, email, password hash) kept in the app's shared preferences; nothing leaves the device.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final String CURRENT = "current";
    private static final String ACCOUNT = "account:";
    private static FirebaseAuth instance;

    private final Application app;
    private final SharedPreferences accounts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth(Application app) {
        this.app = app;
        this.accounts = app.getSharedPreferences("firebase-auth", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = getUid();
        return uid == null ? null : new FirebaseUser(this, uid, account(uid).optString("email", null));
    }

    public String getUid() {
        return accounts.getString(CURRENT, null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (find(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        // Neither the email's form nor the password's strength is checked here, unlike the
        // library, which fails on a malformed email or a password shorter than six characters.
        String uid = UUID.randomUUID().toString().replace("-", "");
        save(uid, email, hash(password));
        return signIn(uid);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String uid = find(email);
        if (uid == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."));
        }
        if (!hash(password).equals(account(uid).optString("password"))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password."));
        }
        return signIn(uid);
    }

    /** Checks that the account exists; there is no mail service here, so nothing is sent. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (find(email) == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."));
        }
        Log.i("FirebaseAuth", "password reset mail for " + email + " not sent (no mail service on the device)");
        return Tasks.forResult(null);
    }

    /** Signs in to the account with the credential's email, creating it (without a password) if there is none. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.email == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed."));
        }
        String uid = find(credential.email);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            save(uid, credential.email, null);
        }
        return signIn(uid);
    }

    public void signOut() {
        setCurrent(null);
    }

    /** The listener is told the current state soon after (on the main looper) and again at each sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    Task<AuthResult> link(String uid, AuthCredential credential) {
        if (credential.email == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed."));
        }
        String owner = find(credential.email);
        if (owner != null && !owner.equals(uid)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("This credential is already associated with a different user account."));
        }
        save(uid, credential.email, account(uid).optString("password", null));
        FirebaseUser user = new FirebaseUser(this, uid, credential.email);
        return Tasks.forResult(() -> user);
    }

    Task<Void> delete(String uid) {
        accounts.edit().remove(ACCOUNT + uid).apply();
        if (uid.equals(getUid())) {
            setCurrent(null);
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(String uid) {
        setCurrent(uid);
        FirebaseUser user = getCurrentUser();
        // The task is already complete when returned, unlike the library's, which finishes later,
        // once the server has answered.
        return Tasks.forResult(() -> user);
    }

    private void setCurrent(String uid) {
        if (!Objects.equals(uid, getUid())) {
            accounts.edit().putString(CURRENT, uid).apply();
            for (AuthStateListener listener : listeners) {
                tell(listener);
            }
        }
    }

    private void tell(AuthStateListener listener) {
        main.post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private String find(String email) {
        for (Map.Entry<String, ?> e : accounts.getAll().entrySet()) {
            if (e.getKey().startsWith(ACCOUNT) && email.equalsIgnoreCase(account(e.getKey().substring(ACCOUNT.length())).optString("email"))) {
                return e.getKey().substring(ACCOUNT.length());
            }
        }
        return null;
    }

    private JSONObject account(String uid) {
        try {
            return new JSONObject(accounts.getString(ACCOUNT + uid, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void save(String uid, String email, String passwordHash) {
        try {
            accounts.edit().putString(ACCOUNT + uid, new JSONObject().put("email", email).putOpt("password", passwordHash).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String password) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
