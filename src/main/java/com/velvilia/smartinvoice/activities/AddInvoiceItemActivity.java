/*
 * Hosts a two-tab ViewPager2 screen, with "New" for entering an item and "Existing Items" for
 * picking one, and serves as the FragmentListener those fragments call back into. The fragments
 * share one item list: getCatalogItems hands out the list and updateItems refills it in place.
 * saveInvoiceItem writes a new catalog entry under users/<uid>/items in Firebase. onCreate
 * resolves the signed-in user's UID and builds the pager first, since back handling and menu
 * creation both read mViewPager and mAdapter. The toolbar menu shows either the add action or the
 * search action, depending on the page that is showing.
 */
package com.velvilia.smartinvoice.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.FragmentAdapter;
import app.invoice.CatalogItem;
import app.invoice.InvoiceItem;
import app.invoice.fragments.AddItemFragment;
import app.invoice.fragments.SelectItemFragment;

import kotlin.jvm.functions.Function0;

import com.velvilia.smartinvoice.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import kotlin.jvm.internal.Intrinsics;

import listeners.BackHandler;
import listeners.FragmentListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class AddInvoiceItemActivity extends AppCompatActivity implements FragmentListener {
    /**
     * Created on first access; every later access returns that same ArrayList.
     */
    private final Lazy items = LazyKt.lazy(new Function0() {
        @Override
        public final ArrayList invoke() {
            return new ArrayList();
        }
    });
    /**
     * Stays null until initFirebaseUserUID finds a signed-in user, and saveInvoiceItem refuses to
     * write while it is empty.
     */
    private String userUid;
    private ViewPager2 mViewPager;
    private FragmentAdapter mAdapter;
    /**
     * Maps view ids to views already found, for findCachedView.
     */
    public Map viewCache = new LinkedHashMap();

    /**
     * Always the same list instance; getCatalogItems hands it out and updateItems refills it in
     * place.
     */
    private final ArrayList getItems() {
        return (ArrayList) this.items.getValue();
    }

    private final void initFirebaseUserUID() {
        Log.e("ADDINVOICEITEMACTIVITY", "initFirebaseUserUID() called");
        // Only queries Firebase when no UID is held yet; with no signed-in user, or an empty UID,
        // the field stays unset.
        if (TextUtils.isEmpty(this.userUid)) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null && firebaseUser.getUid().length() > 0) {
                Log.e("ADDINVOICEITEMACTIVITY", "Firebase User UID has been set.");
                this.userUid = firebaseUser.getUid();
            }
        }
    }

    private final void initTabLayout() {
        Log.e("ADDINVOICEITEMACTIVITY", "initTabLayout() called");
        View view = this.findViewById(R.id.viewpager_addinvoiceitem);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.viewpager_addinvoiceitem)");
        this.mViewPager = (ViewPager2) view;
        FragmentManager fm = this.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fm, "supportFragmentManager");
        Lifecycle lifecycle = this.getLifecycle();
        Intrinsics.checkNotNullExpressionValue(lifecycle, "lifecycle");
        this.mAdapter = new FragmentAdapter(fm, lifecycle);
        ViewPager2 viewPager = this.mViewPager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            viewPager = null;
        }

        // A limit of two means that, with only two pages, the page not on screen stays created
        // instead of being rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(2);
        FragmentAdapter pagerAdapter = this.mAdapter;
        if (pagerAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            pagerAdapter = null;
        }

        // The order of addFragment calls fixes the positions, with "New" at 0 and "Existing Items"
        // at 1; configureTab, onBackPressed and the menu all look fragments up by these positions.
        pagerAdapter.addFragment(new AddItemFragment(), "New");
        pagerAdapter = this.mAdapter;
        if (pagerAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            pagerAdapter = null;
        }

        pagerAdapter.addFragment(new SelectItemFragment(), "Existing Items");
        viewPager = this.mViewPager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            viewPager = null;
        }

        pagerAdapter = this.mAdapter;
        if (pagerAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            pagerAdapter = null;
        }

        // The adapter must be on the pager before the TabLayoutMediator is attached, because
        // attach fails when the pager has no adapter.
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = (TabLayout) this.findViewById(R.id.tablayout_addinvoiceitem);

        viewPager = this.mViewPager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            viewPager = null;
        }

        AddInvoiceItemActivity activity = this;
        TabLayoutMediator.TabConfigurationStrategy config = (tab, position) -> configureTab(activity, tab, position);
        new TabLayoutMediator(tabs, viewPager, config).attach();
    }

    private static final void configureTab(AddInvoiceItemActivity activity, TabLayout.Tab tab, int position) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(tab, "tab");
        FragmentAdapter pagerAdapter = activity.mAdapter;
        if (pagerAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            pagerAdapter = null;
        }

        // The tab's label is the adapter's title for the same position; for example, position 1 is
        // labelled "Existing Items".
        CharSequence text = pagerAdapter.getTitle(position);
        tab.setText(text);
    }

    /**
     * Finds a view by id, remembering it for later lookups.
     */
    public View findCachedView(int id) {
        // Only hits are cached, so an id with no matching view is searched again on every call.
        Map cache = this.viewCache;
        View view = (View) cache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view != null) {
                cache.put(id, view);
            } else {
                view = null;
            }
        }

        return view;
    }

    @Override
    public ArrayList getCatalogItems() {
        // Hands out the shared list itself, so a fragment holding it sees whatever a later
        // updateItems puts in.
        return this.getItems();
    }

    @Override
    public boolean saveInvoiceItem(InvoiceItem invoiceItem) {
        Intrinsics.checkNotNullParameter(invoiceItem, "invoiceItem");
        // Without a user UID there is no path to write under, so this reports failure and writes
        // nothing.
        if (TextUtils.isEmpty(this.userUid)) {
            return false;
        } else {
            CatalogItem catalogItem = new CatalogItem(invoiceItem);
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("users").child(this.userUid).child("items");
            Intrinsics.checkNotNullExpressionValue(ref, "getInstance().reference.…          .child(\"items\")");
            // push() generates a new unique child key on the client, and the key is stored inside
            // the item so the saved record carries its own key.
            String itemKey = ref.push().getKey();
            catalogItem.setItemKey(itemKey);
            DatabaseReference itemRef = ref.child(itemKey != null ? itemKey : "");
            // The write goes out asynchronously; true means it was issued, not that the server
            // confirmed it.
            itemRef.setValue(catalogItem);
            return true;
        }
    }

    @Override
    public void updateItems(List items) {
        Intrinsics.checkNotNullParameter(items, "items");
        ArrayList existingItems = this.getItems();
        // Cleared and refilled in place rather than replaced, so references handed out earlier
        // stay current. If the argument is this same list, clear empties it before addAll runs,
        // and the list ends up empty.
        existingItems.clear();
        existingItems.addAll(items);
    }

    @Override
    public void onBackPressed() {

        ViewPager2 viewPager = this.mViewPager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            viewPager = null;
        }

        // The visible page's fragment gets the first chance to consume the back press; the default
        // behaviour runs only when the fragment is not a BackHandler or it returns false.
        int currentPage = viewPager.getCurrentItem();
        FragmentAdapter pagerAdapter = this.mAdapter;
        if (pagerAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            pagerAdapter = null;
        }

        Fragment fragment = pagerAdapter.getFragment(currentPage);
        if (!(fragment instanceof BackHandler) || !((BackHandler) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_invoice_item);
        Log.e("ADDINVOICEITEMACTIVITY", "onCreate() called");
        this.initFirebaseUserUID();
        this.initTabLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_add_invoice_item, menu);
        // searchItem stays null when no menu is given, and setMenuItem then receives null.
        MenuItem searchItem = menu != null ? menu.findItem(R.id.action_search) : null;
        MaterialSearchView searchView = (MaterialSearchView) this.findCachedView(R.id.items_selection_searchview);
        if (searchView != null) {
            searchView.setMenuItem(searchItem);
        }

        View toolbarView = this.findCachedView(R.id.add_invoice_item_toolbar);
        Toolbar toolbar = toolbarView instanceof Toolbar ? (Toolbar) toolbarView : null;
        if (toolbar != null) {
            // The items were inflated into menu; the toolbar's own menu holds them only once the
            // toolbar is the action bar.
            Menu menu1 = menu;
            if (menu1 != null) {
                ViewPager2 viewPager = this.mViewPager;
                if (viewPager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
                    viewPager = null;
                }

                int currentPage = viewPager.getCurrentItem();
                FragmentAdapter pagerAdapter = this.mAdapter;
                if (pagerAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    pagerAdapter = null;
                }

                Fragment fragment = pagerAdapter.getFragment(currentPage);
                // On page 0 (AddItemFragment) only the add action shows, and on page 1
                // (SelectItemFragment) only search shows; any other fragment type leaves both
                // items as inflated.
                if (fragment instanceof AddItemFragment) {
                    menu1.findItem(R.id.action_add_invoice_item).setVisible(true);
                    menu1.findItem(R.id.action_search).setVisible(false);
                } else if (fragment instanceof SelectItemFragment) {
                    menu1.findItem(R.id.action_add_invoice_item).setVisible(false);
                    menu1.findItem(R.id.action_search).setVisible(true);
                }
            }
        }

        // The inflated and adjusted menu is still passed to the superclass, whose result decides
        // whether the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }
}
