/*
 * Signs a user in with an email address and password through Firebase Authentication. A tap on the
 * login button first clears old errors, then reads and checks both fields. Only valid input shows
 * the progress dialog and calls signInWithEmailAndPassword. The success listener dismisses the
 * dialog and closes the screen; the failure listener dismisses it and turns the exception into
 * field errors. Views are reached through findCachedView, which fills viewCache on first use.
 */
package com.velvilia.smartinvoice.activities;

import com.google.firebase.FirebaseNetworkException;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velvilia.smartinvoice.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

import java.util.LinkedHashMap;
import java.util.Map;

import app.billing.BaseActivity;

public final class EmailLoginActivity extends BaseActivity {
   /**
    * Maps a layout id to its view. findCachedView fills it lazily, and every error and input
    * helper reads it.
    */
   public Map viewCache = new LinkedHashMap();

   private final void signInWithEmail(String email, String password) {
      // The call is asynchronous: later either the success or the failure listener runs, and both
      // close the progress dialog opened by onClickEmailLogin.
      FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
            .addOnSuccessListener(result -> onSignInSucceeded(this, result))
            .addOnFailureListener(error -> onSignInFailed(this, error));
   }

   private static final void onSignInSucceeded(EmailLoginActivity activity, AuthResult result) {
      activity.dismissProgressDialog();
      activity.finish();
   }

   private static final void onSignInFailed(EmailLoginActivity activity, Exception error) {
      activity.dismissProgressDialog();
      activity.showSignInError(error);
   }

   /**
    * Resets both field errors and hides the create-account hint, so a new attempt never shows
    * messages left from the previous failure.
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

      TextView createAccountError = (TextView)this.findCachedView(R.id.login_portal_createaccount_error);
      if (createAccountError != null) {
         createAccountError.setVisibility(View.GONE);
      }

   }

   /**
    * An unknown account marks the email field and reveals the create-account hint. Wrong
    * credentials mark the password field, and a network failure is shown on the email field. Any
    * other exception type leaves the screen with no message.
    */
   private final void showSignInError(Exception error) {
      if (error instanceof FirebaseAuthInvalidUserException) {
         TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
         if (emailLayout != null) {
            emailLayout.setError(this.getString(R.string.error_no_account));
         }

         this.findCachedView(R.id.login_portal_createaccount_error).setVisibility(View.VISIBLE);
      } else if (error instanceof FirebaseAuthInvalidCredentialsException) {
         TextInputLayout passwordLayout = (TextInputLayout)this.findCachedView(R.id.password_input_layout);
         if (passwordLayout != null) {
            passwordLayout.setError(this.getString(R.string.error_wrong_password));
         }
      } else if (error instanceof FirebaseNetworkException) {
         TextInputLayout emailLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
         if (emailLayout != null) {
            emailLayout.setError(this.getString(R.string.error_network));
         }
      }

   }

   /**
    * Installs the layout's toolbar as the action bar and gives it a back arrow;
    * onOptionsItemSelected handles the home item this produces.
    */
   private final void setupToolbar() {
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.login_portal_toolbar);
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

   private final boolean validateLoginInput(String email, String password) {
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
      } else {
         return emailValid;
      }
   }

   // Looks a view up once and keeps it for later calls.
   public View findCachedView(int id) {
      Map cache = this.viewCache;
      View view = (View)cache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         // Only found views are stored, so an id absent from the layout is searched again on every
         // call and returns null each time.
         if (view != null) {
            cache.put(id, view);
         }
      }

      return view;
   }

   public final void onClickCreateAccount(View view) {
      this.startActivity(new Intent(this, EmailRegistrationActivity.class));
      // Finishing keeps this screen off the back stack, so leaving registration does not come back
      // to login.
      this.finish();
   }

   public final void onClickEmailLogin(View view) {
      this.clearErrors();
      String email = String.valueOf(((TextInputEditText)this.findCachedView(R.id.email_field)).getText());
      String password = String.valueOf(((TextInputEditText)this.findCachedView(R.id.password_field)).getText());
      // Sign-in starts only when validation passes. Otherwise the errors set by validateLoginInput
      // stay visible and no progress dialog appears.
      if (this.validateLoginInput(email, password)) {
         this.showProgress();
         this.signInWithEmail(email, password);
      }

   }

   public final void onClickForgotPassword(View view) {
      this.startActivity(new Intent(this, PasswordResetActivity.class));
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_login);
      // Must follow setContentView, because the toolbar is looked up in the inflated layout.
      this.setupToolbar();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      // The back arrow closes the screen directly instead of navigating to a parent activity.
      if (item.getItemId() == android.R.id.home) {
         this.finish();
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }
}
