// Stand-in for Firebase Authentication: turns a Google ID token into a credential for the email it names.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleAuthProvider {

    /** The email claim of the ID token (a JWT: header.payload.signature); a token without one gives a credential that cannot sign in. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        try {
            // accessToken is ignored here; the library can build the credential from either token.
            String payload = new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            return new AuthCredential(new JSONObject(payload).optString("email", null));
        } catch (RuntimeException | JSONException e) {
            return new AuthCredential(null);
        }
    }
}
