/*
 * Stores an email under metadata, the user's id, then email, in the Firebase Realtime Database;
 * with no signed-in user nothing is written.
 */
package app.invoice.util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

public class EmailUploader {
    private String newsletterUrl = "https://newsletter.example/watermelon/lime/post_newsletter.php";

    public void saveEmail(String email) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            FirebaseDatabase.getInstance().getReference().child("metadata").child(uid).child("email").setValue(email);
        }
    }
}
