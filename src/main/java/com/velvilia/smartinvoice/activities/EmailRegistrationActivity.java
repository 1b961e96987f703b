/*
 * Creates a Firebase account from an email address and password. onClickRegisterEmail clears
 * earlier errors, reads both fields and validates them. Only valid input shows the progress dialog
 * and calls createUserWithEmailAndPassword. On success the dialog is dismissed and the screen
 * closes; on failure it is dismissed and the exception becomes a message on the email field. The
 * optional link swaps this screen for the login screen.
 */
package com.velvilia.smartinvoice.activities;

import com.google.firebase.FirebaseNetworkException;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velvilia.smartinvoice.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;

import java.util.LinkedHashMap;
import java.util.Map;

import app.billing.BaseActivity;

public final class EmailRegistrationActivity extends BaseActivity {
   /**
    * Maps a layout id to its view; findCachedView fills it on first lookup.
    */
   public Map viewCache = new LinkedHashMap();

   /**
    * Runs before each attempt, so only the latest failure's messages are visible.
    */
   private final void clearErrors() {
      TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
      if (emailLayout != null) {
         emailLayout.setError(null);
      }

      TextInputLayout passwordLayout = (TextInputLayout)this.findCachedView(R.id.password_input_layout);
      if (passwordLayout != null) {
         passwordLayout.setError(null);
      }

   }

   /**
    * Every failure is reported on the email field. A taken address and a network failure get fixed
    * strings, and any other exception shows its own localized message, so no failure passes
    * without text.
    */
   private final void showRegistrationError(Exception error) {
      if (error instanceof FirebaseAuthUserCollisionException) {
         TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
         if (emailLayout != null) {
            emailLayout.setError(this.getString(R.string.error_email_in_use));
         }
      } else if (error instanceof FirebaseNetworkException) {
         TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
         if (emailLayout != null) {
            emailLayout.setError(this.getString(R.string.error_network));
         }
      } else {
         TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
         if (emailLayout != null) {
            emailLayout.setError(error.getLocalizedMessage());
         }
      }

   }

   /**
    * Sets the layout toolbar as the action bar with a back arrow, which onOptionsItemSelected
    * turns into closing the screen.
    */
   private final void setupToolbar() {
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.email_reg_toolbar);
      this.setSupportActionBar(toolbar);
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
      }

   }

   /**
    * Email is checked as on the login screen, and the password also has a minimum length. Both
    * fields are always checked, so their errors appear together. With a valid email and the
    * password "abc12", the length 5 is below 6, so the short-password error is set and false is
    * returned; "abc123" passes.
    */
   private final boolean validateRegistrationInput(String email, String password) {
      boolean emailValid;
      if (TextUtils.isEmpty(email)) {
         TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
         if (emailLayout != null) {
            emailLayout.setError(this.getString(R.string.error_email_required));
         }

         emailValid = false;
      } else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
         emailValid = true;
      } else {
         TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
         if (emailLayout != null) {
            emailLayout.setError(this.getString(R.string.error_email_invalid));
         }

         emailValid = false;
      }

      if (TextUtils.isEmpty(password)) {
         TextInputLayout passwordLayout = (TextInputLayout)this.findCachedView(R.id.password_input_layout);
         if (passwordLayout != null) {
            passwordLayout.setError(this.getString(R.string.error_password_required));
         }

         return false;
      } else if (password.length() < 6) {
         TextInputLayout passwordLayout = (TextInputLayout)this.findCachedView(R.id.password_input_layout);
         if (passwordLayout != null) {
            passwordLayout.setError(this.getString(R.string.error_password_short));
         }

         return false;
      } else {
         return emailValid;
      }
   }

   private final void registerWithEmail(String email, String password) {
      // Asynchronous: later one of the two listeners runs, and each dismisses the progress dialog
      // shown before this call.
      FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener(result -> onRegistrationSucceeded(this, result))
            .addOnFailureListener(error -> onRegistrationFailed(this, error));
   }

   private static final void onRegistrationSucceeded(EmailRegistrationActivity activity, AuthResult result) {
      activity.dismissProgressDialog();
      // createUserWithEmailAndPassword also signs the new user in, so closing the screen is all
      // that remains.
      activity.finish();
   }

   private static final void onRegistrationFailed(EmailRegistrationActivity activity, Exception error) {
      activity.dismissProgressDialog();
      activity.showRegistrationError(error);
   }

   // Looks a view up once and keeps it for later calls.
   public View findCachedView(int id) {
      Map cache = this.viewCache;
      View view = (View)cache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         // Misses are not stored, so a missing id is searched again on each call.
         if (view != null) {
            cache.put(id, view);
         }
      }

      return view;
   }

   public final void onClickOptional(View view) {
      this.startActivity(new Intent(this, EmailLoginActivity.class));
      // Finishing swaps this screen for login instead of stacking the two.
      this.finish();
   }

   public final void onClickRegisterEmail(View view) {
      this.clearErrors();
      String email = String.valueOf(((TextInputEditText)this.findCachedView(R.id.email_field)).getText());
      String password = String.valueOf(((TextInputEditText)this.findCachedView(R.id.password_field)).getText());
      // Registration starts only on valid input; otherwise the validation errors stay on screen.
      if (this.validateRegistrationInput(email, password)) {
         this.showProgress();
         this.registerWithEmail(email, password);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_email_registration);
      // Must come after setContentView, since the toolbar is found in that layout.
      this.setupToolbar();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The back arrow simply finishes this screen.
      if (item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }
}
