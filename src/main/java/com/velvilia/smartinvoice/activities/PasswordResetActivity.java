/*
 * Lets a user request a password reset email through Firebase Authentication. Tapping the reset
 * button runs onClickResetPassword, which clears the old error and checks the typed address. If
 * the address is valid, it shows progress and calls sendPasswordResetEmail. On success a toast
 * appears and the screen closes. On failure progress is hidden and an error is set on the email
 * field. Every error message goes to one TextInputLayout, which is found through a small view
 * cache.
 */
package com.velvilia.smartinvoice.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvilia.smartinvoice.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

import app.billing.BaseActivity;

public final class PasswordResetActivity extends BaseActivity
{
    /**
     * Keys are boxed Integer view ids. Entries are only ever added, so a found view stays cached
     * for the activity's lifetime.
     */
    public Map viewCache = new LinkedHashMap();

    private void clearEmailError()
    {
        TextInputLayout layout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
        if(layout != null)
        {
            layout.setError(null);
        }

    }

    private void showResetError(Exception error)
    {
        // A FirebaseAuthInvalidUserException gets the no-account message. Every other failure gets
        // the generic reset-failed message.
        if(error instanceof FirebaseAuthInvalidUserException)
        {
            TextInputLayout userLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
            if(userLayout != null)
            {
                userLayout.setError(this.getString(R.string.error_reset_no_account));
            }
        }
        else
        {
            TextInputLayout failureLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
            if(failureLayout != null)
            {
                failureLayout.setError(this.getString(R.string.error_reset_failed));
            }
        }

    }

    private void setupToolbar()
    {
        // The toolbar becomes the support action bar and gets a back-arrow up indicator.
        // onOptionsItemSelected handles that arrow by calling finish().
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        androidx.appcompat.app.ActionBar actionBarForIcon = this.getSupportActionBar();
        if(actionBarForIcon != null)
        {
            actionBarForIcon.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
        }

    }

    private boolean validateEmail(String email)
    {
        boolean isValid;
        // Checks run in order and stop at the first failure. An empty field shows only the
        // required message, while text such as "abc" passes this check and then fails the email
        // pattern.
        if(TextUtils.isEmpty(email))
        {
            TextInputLayout emptyLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
            if(emptyLayout != null)
            {
                emptyLayout.setError(this.getString(R.string.error_email_required));
            }

            isValid = false;
        }
        else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            TextInputLayout patternLayout = (TextInputLayout)this.findCachedView(R.id.email_input_layout);
            if(patternLayout != null)
            {
                patternLayout.setError(this.getString(R.string.error_email_invalid));
            }

            isValid = false;
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }

    private void sendResetEmail(String email)
    {
        String progressMessage = this.getString(R.string.password_recovery_progress_desc);
        // Throws if the string lookup returned null, before any progress is shown.
        Intrinsics.checkNotNullExpressionValue(progressMessage, "getString(R.string.passw\u2026d_recovery_progress_desc)");
        this.showProgress(progressMessage);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // email has already passed validateEmail, so it is non-empty at this point.
        Intrinsics.checkNotNull(email);
        // Progress stays visible until one of the two listeners hides it. The success listener
        // closes the screen, while the failure listener leaves it open for another try.
        auth.sendPasswordResetEmail(email).addOnSuccessListener((result) -> onResetSuccess(this, result)).addOnFailureListener((error) -> onResetFailure(this, error));
    }

    /**
     * Closes the screen after the toast, so a successful request ends the flow.
     */
    private static final void onResetSuccess(PasswordResetActivity activity, Void result)
    {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.hideProgress();
        Toast.makeText(activity, activity.getString(R.string.reset_email_sent), Toast.LENGTH_LONG).show();
        activity.finish();
    }

    /**
     * Leaves the screen open with the error on the email field, so the user can edit the address
     * and tap reset again.
     */
    private static final void onResetFailure(PasswordResetActivity activity, Exception error)
    {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(error, "error");
        activity.hideProgress();
        activity.showResetError(error);
    }

    // Looks a view up once and keeps it in the cache by its id
    public View findCachedView(int id)
    {
        Map cache = this.viewCache;
        View view = (View)cache.get(id);
        if(view == null)
        {
            // A view that is not found is not cached, so a later call looks it up again.
            view = this.findViewById(id);
            if(view != null)
            {
                cache.put(id, view);
            }
            else
            {
                view = null;
            }
        }

        return view;
    }

    public final void onClickResetPassword(View view)
    {
        // Clears the previous error first, so an address that is now valid does not keep an old
        // message.
        this.clearEmailError();
        // String.valueOf turns a null Editable into the text "null". That text is not empty, so it
        // fails the email pattern check rather than the required check.
        String email = String.valueOf(((TextInputEditText)this.findCachedView(R.id.email_field)).getText());
        if(this.validateEmail(email))
        {
            this.sendResetEmail(email);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_password_reset);
        this.setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intrinsics.checkNotNullParameter(item, "item");
        boolean  handled;
        // The up arrow closes the screen. Every other item goes to the default handling.
        if(item.getItemId() == android.R.id.home)
        {
            this.finish();
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
