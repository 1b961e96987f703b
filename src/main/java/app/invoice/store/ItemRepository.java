/*
 * Keeps one user's catalog items in the Firebase Realtime Database under users/<uid>/items and
 * mirrors pages of them into a list adapter. loadItems pages backwards by the updated field. Each
 * query ends at the lastUpdated cursor, readLastUpdated moves the cursor just below the page's
 * oldest item, and loadedKeys records which keys the adapter already holds. search runs a prefix
 * query on searchTerm and hands the results to a callback without touching the adapter. Adds,
 * updates and deletes only write to the database and report the outcome through no-argument
 * callbacks.
 */
package app.invoice.store;

import app.adapter.ListAdapterBase;
import app.invoice.CatalogItem;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ItemRepository implements ItemSearch {
    public static final Companion Companion = new Companion();

    private final String userUid;

    private final ListAdapterBase adapter;

    /**
     * Receives the adapter's total item count after every page load, including loads that return
     * nothing.
     */
    private final Function1 onEmptyState;

    private final DatabaseReference database;

    private final String usersPath;

    private final String itemsPath;

    private final String updatedPath;

    private final String searchTermPath;

    private Query itemsRef;

    /**
     * Keys of items already placed in the adapter, in insertion order; loadItems reads and grows
     * it, and nothing in this class removes from it.
     */
    private final Set<String> loadedKeys;

    /**
     * Paging cursor for loadItems. It starts at construction time and is moved only by
     * resetTimestamp and readLastUpdated.
     */
    private long lastUpdated;

    public ItemRepository(String userUID, ListAdapterBase adapter, Function1 onEmptyState) {
        this.userUid = userUID;
        this.adapter = adapter;
        this.onEmptyState = onEmptyState;
        usersPath = "users";
        itemsPath = "items";
        updatedPath = "updated";
        searchTermPath = "searchTerm";
        database = FirebaseDatabase.getInstance().getReference();
        lastUpdated = System.currentTimeMillis();
        itemsRef = database.child("users").child(userUID).child("items");
        loadedKeys = new LinkedHashSet<>();
    }

    public final ListAdapterBase getAdapter() {
        return this.adapter;
    }

    public final Set<String> getLoadedKeys() {
        return this.loadedKeys;
    }

    @Override
    public void search(String title, Function1 onSuccess, Function0 onFailure) {
        String lowerCase = title.toLowerCase(Locale.ROOT);
        // "\uf8ff" sorts after regular characters, so the range matches every term starting with the prefix
        itemsRef.orderByChild(searchTermPath).startAt(lowerCase).endAt(lowerCase + "\uf8ff").limitToLast(15).addListenerForSingleValueEvent(new ItemRepository.SearchListener(onSuccess, (new ArrayList<>()), onFailure));
    }

    public final void addItem(CatalogItem itemModel, Function0 onSuccess, Function0 onFailure) {
        DatabaseReference ref = database.child(usersPath).child(userUid).child(itemsPath);
        // push() creates a new unique child key on the client; it is set on the model before
        // setValue so the stored record carries its own key.
        itemModel.setItemKey(ref.push().getKey());
        ref.child(itemModel.getItemKey()).setValue(itemModel).addOnSuccessListener((result) -> notifySuccessAdd(onSuccess, result))
                .addOnFailureListener((error) -> notifyFailureAdd(onFailure, error));
    }

    /**
     * indexOf finds the entry through CatalogItem's equals, so the incoming item must equal one
     * already listed; with no match the index is -1 and set throws.
     */
    private void replaceItemInAdapter(CatalogItem itemModel) {
        int index = adapter.getItems().indexOf(itemModel);
        adapter.getItems().set(index, itemModel);
    }

    public final void updateItem(CatalogItem itemModel, Function0 onSuccess, Function0 onFailure) {
        // setValue replaces the whole stored node, so any stored child not present in the model is
        // removed. Like addItem and deleteItem, this leaves the adapter and loadedKeys unchanged.
        DatabaseReference ref = database.child(usersPath).child(userUid).child(itemsPath).child(itemModel.getItemKey());
        ref.setValue(itemModel).addOnSuccessListener((result) -> notifySuccessUpdate(onSuccess, result))
                .addOnFailureListener((error) -> notifyFailureUpdate(onFailure, error));
    }

    public final void deleteItem(CatalogItem itemModel, Function0 onSuccess, Function0 onFailure) {
        DatabaseReference ref = database.child(usersPath).child(userUid).child(itemsPath).child(itemModel.getItemKey());
        ref.setValue(null).addOnSuccessListener((result) -> notifySuccessDelete(onSuccess, result))
                .addOnFailureListener((error) -> notifyFailureDelete(onFailure, error));
    }

    /**
     * Moves the cursor back to now so the next loadItems starts again from the newest items;
     * loadedKeys is kept, so items already shown are replaced in place.
     */
    public final void resetTimestamp() {
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Children arrive ordered by updated ascending, so the first one is the page's oldest. A page
     * with updated values 500 to 514 sets the cursor to 499, and the next endAt(499) query returns
     * older items.
     */
    private final void readLastUpdated(DataSnapshot dataSnapshot) {
        Iterable<DataSnapshot> children = dataSnapshot.getChildren();
        DataSnapshot first = CollectionsKt.firstOrNull(children);
        if (first != null) {
            CatalogItem item = first.getValue(CatalogItem.class);
            if (item != null) {
                lastUpdated = item.getUpdated() - 1L;
            }
        }
    }

    /**
     * onPreExecute runs before the query is sent. onSuccess and the adapter call run even when
     * exists() is false and nothing was merged.
     */
    public final void loadItems(Function0 onPreExecute, Function1 onSuccess, Function0 onFailure) {
        onPreExecute.invoke();
        // endAt with limitToLast(15) returns the 15 items with the largest updated value not above
        // the cursor.
        itemsRef.orderByChild(updatedPath).endAt(lastUpdated).limitToLast(15).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The cursor moves only on a non-empty page, so an empty result leaves it
                    // unchanged and the next call repeats the same query.
                    readLastUpdated(dataSnapshot);
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        CatalogItem item = child.getValue(CatalogItem.class);
                        if (item != null) {
                            // An item already listed, for example one fetched again after
                            // resetTimestamp, overwrites its entry so each key appears once.
                            if (getLoadedKeys().contains(item.getItemKey())) {
                                replaceItemInAdapter(item);
                                continue;
                            }
                            List<CatalogItem> items = getAdapter().getItems();
                            items.add(item);
                            getLoadedKeys().add(item.getItemKey());
                        }
                    }
                    // Sorting uses CatalogItem's natural order, so merged pages end up in a single
                    // order.
                    CollectionsKt.sort(getAdapter().getItems());
                }

                getAdapter().notifyDataSetChanged();
                // onSuccess gets the page's size and onEmptyState the whole list's.
                onSuccess.invoke((int) dataSnapshot.getChildrenCount());
                onEmptyState.invoke(getAdapter().getItems().size());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                onFailure.invoke();
            }
        });
    }

    /**
     * These helpers drop the task result or exception because the callbacks take no arguments.
     */
    private static final void notifySuccessAdd(Function0 onSuccess, Void it) {
        onSuccess.invoke();
    }

    private static final void notifyFailureAdd(Function0 onFailure, Exception it) {
        onFailure.invoke();
    }

    private static final void notifySuccessUpdate(Function0 onSuccess, Void it) {
        onSuccess.invoke();
    }

    private static final void notifyFailureUpdate(Function0 onFailure, Exception it) {
        onFailure.invoke();
    }

    private static final void notifySuccessDelete(Function0 onSuccess, Void it) {
        onSuccess.invoke();
    }

    private static final void notifyFailureDelete(Function0 onFailure, Exception it) {
        onFailure.invoke();
    }

    /**
     * One-shot listener for search: it collects every non-null item and passes the list to
     * onSuccess, even when empty, or calls onFailure on cancellation.
     */
    public static final class SearchListener implements ValueEventListener {
        final Function1 onSuccess;
        final ArrayList<CatalogItem> results;
        final Function0 onFailure;

        SearchListener(Function1 onSuccess, ArrayList<CatalogItem> results, Function0 onFailure) {
            this.onSuccess = onSuccess;
            this.results = results;
            this.onFailure = onFailure;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                CatalogItem item = child.getValue(CatalogItem.class);
                if (item != null) {
                    results.add(item);
                }
            }
            this.onSuccess.invoke(results);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            onFailure.invoke();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
