/*
 * Shared base for the app's screens, with plain getters and setters for the Firebase user and the
 * account record. It also owns one progress dialog, made on the first showProgress and reused
 * after every hide, so every call on a screen acts on the same instance. findCachedView fills a
 * cache of views by id on demand, and releaseResources empties it. showFragment and onPageSelected
 * are hooks for fragments and paged screens.
 */
package app.billing;

import android.app.ProgressDialog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseUser;

import java.util.LinkedHashMap;
import java.util.Map;

import app.invoice.AccountInfo;

/**
 * Base of the app's screens: the signed-in user and their account record, a progress dialog, and
 * views looked up once and kept by id.
 */
public class BaseActivity extends AppCompatActivity {
    private FirebaseUser currentUser;
    private AccountInfo accountInfo;
    private ProgressDialog progressDialog;
    /**
     * Holds only views that were found, so an id whose lookup gave null is searched for again on
     * the next call.
     */
    private final Map<Integer, View> viewCache = new LinkedHashMap<>();

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(FirebaseUser currentUser) {
        this.currentUser = currentUser;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * Passing null also clears any message left from an earlier call.
     */
    public void showProgress() {
        showProgress(null);
    }

    /**
     * Shows a spinner that the user cannot dismiss, with the message if there is one. A second call
     * only replaces the message.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            // Dismissing keeps the instance, so the next showProgress reuses it as non-cancelable.
            progressDialog.dismiss();
        }
    }

    public void dismissProgressDialog() {
        hideProgress();
    }

    public View findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    /**
     * Forgets the cached views, so none of a destroyed screen is kept.
     */
    public void releaseResources() {
        viewCache.clear();
    }

    /**
     * Shows a fragment already placed in this screen (PromotionFragment.showIn and
     * UpgradeFragment.show place theirs).
     */
    public void showFragment(Fragment fragment) {
        // commit() schedules the transaction, so the fragment appears once the main thread runs
        // it, not when this returns.
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }

    /**
     * The page at this position has come into view; screens with pages override it.
     */
    public void onPageSelected(int position) {
    }
}
