package app.invoice.store;

import app.adapter.ListAdapterBase;
import app.invoice.CatalogItem;

import functions.l_2;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import t6.k_2;

/**
 * Keeps one user's catalog items, read from users/<uid>/items, in step with the adapter's list.
 * Items are loaded in pages of 15, ordered by "updated".
 */
public final class ItemRepository implements ItemSearch {
    public static final Companion Companion = new Companion();

    private final String userUid;

    private final ListAdapterBase adapter;

    private final l_2 onEmptyState;

    private final DatabaseReference database;

    private final String usersPath;

    private final String itemsPath;

    private final String updatedPath;

    private final String searchTermPath;

    private Query itemsRef;

    /**
     * Keys of items already in the adapter, so that an item read again replaces its row instead of
     * being added twice.
     */
    private final Set<String> loadedKeys;

    /**
     * Paging cursor for loadItems. It starts at construction time and is moved only by
     * resetTimestamp and readLatestUpdated.
     */
    private long lastUpdated;

    public ItemRepository(String userUID, ListAdapterBase adapter, l_2 onEmptyState) {
        this.userUid = userUID;
        this.adapter = adapter;
        this.onEmptyState = onEmptyState;
        usersPath = "users";
        itemsPath = "items";
        updatedPath = "updated";
        searchTermPath = "searchTerm";
        DatabaseReference reference = FirebaseDatabase.c().f();
        database = reference;
        lastUpdated = System.currentTimeMillis();
        DatabaseReference itemsReference = database.A("users").A(userUID).A("items");
        itemsRef = itemsReference;
        loadedKeys = new LinkedHashSet<>();
    }

    public final ListAdapterBase getAdapter() {
        return this.adapter;
    }

    public final Set<String> getLoadedKeys() {
        return this.loadedKeys;
    }

    @Override
    public void search(String title, l_2 onSuccess, c7.a_2 onFailure) {
        // Locale.ROOT keeps the lowercasing the same on every device locale, so the same title
        // always gives the same prefix.
        String lowerCase = title.toLowerCase(Locale.ROOT);
        // "\uf8ff" sorts after regular characters, so the range matches every term starting with the prefix
        itemsRef.o(searchTermPath).u(lowerCase).g(lowerCase + "\uf8ff").n(15).b(new ItemRepository.SearchListener(onSuccess, (new ArrayList<>()), onFailure));
    }

    public final void addItem(CatalogItem itemModel, c7.a_2 onSuccess, c7.a_2 onFailure) {
        DatabaseReference ref = database.A(usersPath).A(userUid).A(itemsPath);
        // The key is put on the model before the write, so the stored record holds the same key as
        // the node it is stored under.
        itemModel.setItemKey(ref.D().B());
        ref.A(itemModel.getItemKey()).G(itemModel).addOnSuccessListener((result) -> notifySuccessAdd(onSuccess, result))
                .addOnFailureListener((error) -> notifyFailureAdd(onFailure, error));
    }

    /**
     * The item must already be in the adapter's list by equals(). It is called only for keys in
     * loadedKeys.
     */
    private void replaceItemInAdapter(CatalogItem itemModel) {
        int index = adapter.getItems().indexOf(itemModel);
        adapter.getItems().set(index, itemModel);
    }

    public final void updateItem(CatalogItem itemModel, c7.a_2 onSuccess, c7.a_2 onFailure) {
        DatabaseReference ref = database.A(usersPath).A(userUid).A(itemsPath).A(itemModel.getItemKey());
        ref.G(itemModel).addOnSuccessListener((result) -> notifySuccessUpdate(onSuccess, result))
                .addOnFailureListener((error) -> notifyFailureUpdate(onFailure, error));
    }

    public final void deleteItem(CatalogItem itemModel, c7.a_2 onSuccess, c7.a_2 onFailure) {
        DatabaseReference ref = database.A(usersPath).A(userUid).A(itemsPath).A(itemModel.getItemKey());
        ref.G(null).addOnSuccessListener((result) -> notifySuccessDelete(onSuccess, result))
                .addOnFailureListener((error) -> notifyFailureDelete(onFailure, error));
    }

    /**
     * Moves the paging cursor back to the current time, so the next loadItems starts over from
     * now.
     */
    public final void resetTimestamp() {
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * The next cursor is one below the first child's "updated" value, so 1700 becomes 1699. An
     * empty result or a child that cannot be read leaves the cursor as it is.
     */
    private final void readLatestUpdated(DataSnapshot dataSnapshot) {
        Iterable<DataSnapshot> children = dataSnapshot.c();
        DataSnapshot first = (DataSnapshot) k_2.q(children);
        if (first != null) {
            CatalogItem item = (CatalogItem) first.g(CatalogItem.class);
            if (item != null) {
                lastUpdated = item.getUpdated() - 1L;
            }
        }
    }

    /**
     * onPreExecute runs before the query is sent. onSuccess and the adapter call run even when i()
     * is false and nothing was merged.
     */
    public final void loadItems(c7.a_2 onPreExecute, l_2 onSuccess, c7.a_2 onFailure) {
        onPreExecute.a();
        itemsRef.o(updatedPath).d(lastUpdated).n(15).b(new v4.h_2() {

            @Override
            public void b(DataSnapshot dataSnapshot) {
                if (dataSnapshot.i()) {
                    // The cursor is moved before merging, from the same snapshot.
                    readLatestUpdated(dataSnapshot);
                    for (DataSnapshot child : dataSnapshot.c()) {
                        CatalogItem item = (CatalogItem) child.g(CatalogItem.class);
                        if (item != null) {
                            // An item that is already loaded is replaced in place rather than
                            // added as a new row.
                            if (getLoadedKeys().contains(item.getItemKey())) {
                                replaceItemInAdapter(item);
                                continue;
                            }
                            List<CatalogItem> items = getAdapter().getItems();
                            items.add(item);
                            getLoadedKeys().add(item.getItemKey());
                        }
                    }
                    k_2.k(getAdapter().getItems());
                }

                getAdapter().k();
                onSuccess.invoke(k_2.o(dataSnapshot.c()));
            }

            @Override
            public void a(v4.a_2 error) {
                onFailure.a();
            }
        });
    }

    /**
     * The task result and the exception are dropped, so callers get only a no-argument signal. The
     * same holds for the five helpers below.
     */
    private static final void notifySuccessAdd(c7.a_2 onSuccess, Void it) {
        onSuccess.a();
    }

    private static final void notifyFailureAdd(c7.a_2 onFailure, Exception it) {
        onFailure.a();
    }

    private static final void notifySuccessUpdate(c7.a_2 onSuccess, Void it) {
        onSuccess.a();
    }

    private static final void notifyFailureUpdate(c7.a_2 onFailure, Exception it) {
        onFailure.a();
    }

    private static final void notifySuccessDelete(c7.a_2 onSuccess, Void it) {
        onSuccess.a();
    }

    private static final void notifyFailureDelete(c7.a_2 onFailure, Exception it) {
        onFailure.a();
    }

    /**
     * Gathers one query's items and hands the list to onSuccess. search() passes a new list each
     * time, so results from earlier searches never carry over.
     */
    public static final class SearchListener implements v4.h_2 {
        final l_2 onSuccess;
        final ArrayList<CatalogItem> results;
        final c7.a_2 onFailure;

        SearchListener(l_2 onSuccess, ArrayList<CatalogItem> results, c7.a_2 onFailure) {
            this.onSuccess = onSuccess;
            this.results = results;
            this.onFailure = onFailure;
        }

        @Override
        public void b(DataSnapshot dataSnapshot) {
            // Children that do not map to CatalogItem are skipped, so fewer than 15 results may
            // come back.
            for (DataSnapshot child : dataSnapshot.c()) {
                CatalogItem item = (CatalogItem) child.g(CatalogItem.class);
                if (item != null) {
                    results.add(item);
                }
            }
            this.onSuccess.invoke(results);
        }

        @Override
        public void a(v4.a_2 databaseError) {
            onFailure.a();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
