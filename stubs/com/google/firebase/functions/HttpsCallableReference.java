// Stand-in for Cloud Functions for Firebase: one callable, "deleteUserData", run on the device.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** deleteUserData: removes the signed-in user's records (users/, metadata/, subscriptions/ under the uid) and the account. */
    public Task<HttpsCallableResult> call() {
        // Runs on the device and returns a completed task whatever the update and deletion give,
        // where Firebase sends the call to the server.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (!"deleteUserData".equals(name) || user == null) {
            return Tasks.forException(new IllegalStateException(user == null ? "unauthenticated" : "no function " + name));
        }
        Map<String, Object> update = new HashMap<>();
        for (String node : new String[] {"users", "metadata", "subscriptions"}) {
            update.put(node + "/" + user.getUid(), null);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
        user.delete();
        return Tasks.forResult(new HttpsCallableResult());
    }
}
