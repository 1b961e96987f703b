/*
 * Base class for list screens: it builds a scroll listener that hides the floating action button
 * on downward scrolls, shows it on upward ones and runs a paging callback at the bottom. onCreate
 * must run before getSettings or getTutorials return anything but null. findCachedView keeps found
 * views in viewCache until onDestroyView clears it. Other helpers open the store page, prepare a
 * support email, check a remote version number at most every 72 hours and show or hide views.
 */
package app.clients;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilia.smartinvoice.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.invoice.fragments.UpdateDialog;
import app.invoice.util.InvoicePreferences;
import app.invoice.util.ReminderStore;
import app.invoice.util.VersionChecker;
import listeners.BackHandler;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public abstract class BaseFragment extends Fragment implements BackHandler {
    public static final Companion Companion = new Companion();
    protected InvoicePreferences settings;
    protected ReminderStore tutorials;
    private boolean pagingBlocked;

    /**
     * Keys are view ids and values are the views found under getView(); cleared in onDestroyView
     * so views from a destroyed hierarchy are never returned.
     */
    public Map viewCache = new LinkedHashMap();

    public abstract View getContentView();

    public abstract FloatingActionButton getFab();

    public abstract View getFabContainer();


    /**
     * A listener which implements infinite scrolling for fragments.
     * <p>
     * It hides the fab while scrolling down and shows it again while scrolling up.
     * When the recyclerview can't scroll further down, pagingBlocked is not set
     * and the user is logged in, the callback action is triggered.
     *
     * @param onScrollSuccess the callback which is run if all conditions are met
     */
    protected final RecyclerView.OnScrollListener createScrollListener(final Function0 onScrollSuccess) {
        return (new RecyclerView.OnScrollListener() {
            // A downward scroll hides the button and its container only while the button is
            // visible. An upward scroll shows both when the button is null or not visible, so
            // repeated events in one direction do nothing further.
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0 means scrolling down.
                if (dy > 0) {
                    FloatingActionButton shownFab = BaseFragment.this.getFab();
                    if (shownFab != null && shownFab.getVisibility() == View.VISIBLE) {
                        FloatingActionButton fab = BaseFragment.this.getFab();
                        if (fab != null) {
                            fab.hide();
                        }

                        View fabContainer = BaseFragment.this.getFabContainer();
                        if (fabContainer == null) {
                            // Without a container there is nothing else to hide; returning also
                            // skips the upward check, which could not match for dy > 0 anyway.
                            return;
                        }

                        fabContainer.setVisibility(View.GONE);
                        return;
                    }
                }

                if (dy < 0) {
                    FloatingActionButton hiddenFab = BaseFragment.this.getFab();
                    if (hiddenFab == null || hiddenFab.getVisibility() != View.VISIBLE) {
                        FloatingActionButton fab = BaseFragment.this.getFab();
                        if (fab != null) {
                            fab.show();
                        }

                        View fabContainer = BaseFragment.this.getFabContainer();
                        if (fabContainer != null) {
                            fabContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list is at its bottom. This runs on
                // every scroll-state change there, so the callback can fire more than once unless
                // the subclass sets pagingBlocked while it loads.
                if (!recyclerView.canScrollVertically(1) && !BaseFragment.this.isPagingBlocked() && FirebaseAuth.getInstance().getCurrentUser() != null) {
                    onScrollSuccess.invoke();
                }

            }
        });
    }

    protected final InvoicePreferences getSettings() {
        return settings;
    }

    protected final ReminderStore getTutorials() {
        return tutorials;
    }

    @Override
    public boolean onBackPressed() {
        // By default the fragment does not handle the back press; subclasses may override this.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireContext throws if the fragment is not attached, so the getContext call below
        // cannot return null here.
        Context context = this.requireContext();
        setSettings(new InvoicePreferences(context));
        setTutorials(new ReminderStore(this.getContext()));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Opens the playstore in order to rate the app
     */
    protected final void openPlayStore() {
        try {
            // The market scheme opens the store app; if no app handles it,
            // ActivityNotFoundException sends the user to the web page for the same package name.
            startActivity((new Intent("android.intent.action.VIEW",
                    Uri.parse((new StringBuilder("market://details?id=")).append(requireContext().getPackageName()).toString()))));
        } catch (ActivityNotFoundException e) {
            startActivity((new Intent("android.intent.action.VIEW",
                    Uri.parse((new StringBuilder("http://play.google.com/store/apps/details?id=")).append(requireContext().getPackageName()).toString()))));
        }

    }

    /**
     * Send an email for support
     * Gather some stats about the device in order to support better
     */
    protected final void sendSupportEmail() {
        try {
            Context context = this.getContext();
            if (context != null) {
                // The body starts with the installed version name, the SDK level, device and
                // model, then a blank line where the user writes.
                String body = "App Version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                        + " \nOS: " + Build.VERSION.SDK_INT + " \nDevice: " + Build.DEVICE + " \nModel: " + Build.MODEL
                        + " \n\n";
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.setType("text/plain");
                emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@vendor.example"});
                emailIntent.putExtra("android.intent.extra.SUBJECT", "Billing App Support");
                emailIntent.putExtra("android.intent.extra.TEXT", body);
                // setType replaces the earlier text/plain type, so the intent is sent as
                // message/rfc822.
                emailIntent.setType("message/rfc822");
                this.startActivity(emailIntent);
            }

        } catch (Throwable thrown) {
            // getPackageInfo declares a checked NameNotFoundException; this rethrows it unchanged
            // without a throws clause on the method.
            throw sneakyRethrow(thrown);
        }
    }

    protected final boolean isPagingBlocked() {
        return this.pagingBlocked;
    }

    /**
     * While true, the scroll listener never runs its paging callback.
     */
    protected final void setPagingBlocked(boolean pagingBlocked) {
        this.pagingBlocked = pagingBlocked;
    }

    protected final void setSettings(InvoicePreferences settings) {
        this.settings = settings;
    }

    protected final void setTutorials(ReminderStore tutorials) {
        this.tutorials = tutorials;
    }


    /**
     * Empty holder with a private constructor; its only instance is the static Companion field.
     */
    public static final class Companion {

        private Companion() {
        }
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    public View findCachedView(int id) {
        Map cache = this.viewCache;
        View result;
        // Only non-null lookups are cached, so a missing id is searched again on each call.
        if ((cache.get(id)) == null) {
            // Before onCreateView or after onDestroyView getView() is null and the method returns
            // null.
            View root = this.getView();
            if (root != null) {
                View found = root.findViewById(id);
                if (found != null) {
                    cache.put(id, found);
                    result = found;
                } else {
                    result = null;
                }
            } else result = null;
        } else {
            result = (View) cache.get(id);
        }

        return result;
    }


    /**
     * Whether the card slot container exists and has children
     */
    protected final boolean hasSlotContent() {
        // The second lookup is served from the cache. The cast throws ClassCastException if the
        // view with that id is not a LinearLayout.
        return this.findCachedView(R.id.linear_cardview_slot) != null && ((LinearLayout) this.findCachedView(R.id.linear_cardview_slot)).getChildCount() > 0;
    }


    /**
     * Check for updates if the last check is older than 72 hours by comparing the remote version with the currently installed version
     */
    protected final void checkForUpdates() {
        // 259200000 ms is 72 × 60 × 60 × 1000, so a check stored 71 hours ago is skipped and one
        // from 73 hours ago runs.
        if ((new Date()).getTime() - (new VersionChecker(this.getActivity())).getLastCheckedDate() > 259200000L) {
            // The date is saved before the lookup, so a cancelled or failed read still waits
            // another 72 hours.
            new VersionChecker(this.getActivity()).saveLastCheckedDate();
            DatabaseReference versionRef = FirebaseDatabase.getInstance().getReference().child("versions").child("android").child("version");
            versionRef.addValueEventListener((new ValueEventListener() {
                public void onCancelled(DatabaseError err) {
                    // errors are ignored
                }

                public void onDataChange(DataSnapshot snapshot) {
                    // getValue returns null when the node is missing, which skips the comparison.
                    Integer remoteValue = snapshot.getValue(Integer.TYPE);

                    if (remoteValue != null) {
                        int remoteVersion = remoteValue.intValue();
                        // Example: installed version 41 and remote value 42 shows the dialog;
                        // equal or lower values do nothing.
                        if ((new VersionChecker(BaseFragment.this.getActivity())).getCurrentVersion() < remoteVersion) {
                            UpdateDialog.Companion updateDialog = UpdateDialog.Companion;
                            // The lookup may answer after the user has left the screen.
                            FragmentActivity activity = BaseFragment.this.getActivity();
                            if (activity != null) updateDialog.show(activity);
                        }

                    }

                }
            }));
        }

    }


    protected final void setViewVisible(View view, boolean visible) {
        if(visible) {
            if(view!=null) view.setVisibility(View.VISIBLE);
        }else {
            // GONE rather than INVISIBLE, so the hidden view takes no layout space; a null view is
            // ignored in both branches.
            if(view!=null)view.setVisibility(View.GONE);
        }
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable leaves as it is; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
