/*
 * Reads and writes one user's client records under users/<uid>/clients in the Firebase Realtime
 * Database and keeps an adapter's item list in step with them. observeClients loads pages of
 * clients ordered by updated, newest first. It merges each client into the adapter list by key
 * through clientKeys and moves lastUpdated back, so the next call fetches the older page;
 * resetLastUpdated starts paging from the present again. search runs a separate one-shot prefix
 * query on searchTerm and hands its matches to the caller without touching the adapter. addClient,
 * updateClient and removeClient each write one record and report the outcome through success and
 * failure callbacks.
 */
package app.invoice.store;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import app.adapter.ItemsAdapterBase;

import app.invoice.InvoiceClient;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ClientRepository implements ItemSearch {

    public static final Companion Companion = new Companion(null);

    /**
     * Its item list is the in-memory list that observeClients appends to, replaces entries in and
     * sorts.
     */
    @NotNull
    private final ItemsAdapterBase adapter;

    /**
     * Receives the adapter list's size after each observeClients result.
     */
    @NotNull
    private final Function1 onEmptyState;

    /**
     * These segments build users/<uid>/clients in addClient, updateClient and removeClient. The
     * constructor spells the same segments as literals for clientsRef, so a change to one must be
     * made to both.
     */
    @NotNull
    private final String usersPath;

    @NotNull
    private final String clientsPath;

    /**
     * Child key that observeClients orders and pages by.
     */
    @NotNull
    private final String updatedPath;

    /**
     * Child key that search matches against with a prefix range.
     */
    @NotNull
    private final String searchTermPath;

    @NotNull
    private final String userUid;

    /**
     * Keys of the clients already in the adapter list. observeClients uses it to tell a new
     * client, which is appended, from one already shown, which is replaced in place; a repeated
     * key is stored once.
     */
    @NotNull
    private final Set<String> clientKeys;

    /**
     * Root for the read queries; the write methods build their own references from the path fields
     * instead.
     */
    @NotNull
    private Query clientsRef;

    @NotNull
    private final DatabaseReference database;

    /**
     * Inclusive upper bound, in epoch milliseconds, on updated for the next observeClients page.
     */
    private long lastUpdated;

    /**
     * Only builds references. No query is attached until observeClients or search is called.
     */
    public ClientRepository(@NotNull String userUID, @NotNull ItemsAdapterBase adapter, @NotNull Function1 onEmptyState) {
        Intrinsics.checkNotNullParameter(userUID, "userUID");
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        Intrinsics.checkNotNullParameter(onEmptyState, "onEmptyState");
        this.adapter = adapter;
        this.onEmptyState = onEmptyState;
        this.usersPath = "users";
        this.clientsPath = "clients";
        this.updatedPath = "updated";
        this.searchTermPath = "searchTerm";
        this.userUid = userUID;
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        Intrinsics.checkNotNullExpressionValue(reference, "getInstance().reference");
        this.database = reference;
        // The first observeClients page holds the latest clients updated up to construction time.
        // readLastUpdated moves this value back, page by page.
        this.lastUpdated = System.currentTimeMillis();
        DatabaseReference userClientsRef = this.database.child("users").child(userUID).child("clients");
        Intrinsics.checkNotNullExpressionValue(userClientsRef, "database.child(PATH_USER…rUID).child(PATH_CLIENTS)");
        this.clientsRef = userClientsRef;
        this.clientKeys = new LinkedHashSet();
    }

    /**
     * Forwards a finished write to the caller's callback. Neither the Void result nor the
     * exception is passed on, so callers learn only success or failure.
     */
    private static final void onAddSuccess(Function0 onSuccess, Void it1) {
        Intrinsics.checkNotNullParameter(onSuccess, "$onSuccess");
        onSuccess.invoke();
    }

    private static final void onAddFailure(Function0 onFailure, Exception it1) {
        Intrinsics.checkNotNullParameter(onFailure, "$onFailure");
        Intrinsics.checkNotNullParameter(it1, "it");
        onFailure.invoke();
    }

    /**
     * Same forwarding as onAddSuccess and onAddFailure, for updateClient.
     */
    private static final void onUpdateSuccess(Function0 onSuccess, Void it1) {
        Intrinsics.checkNotNullParameter(onSuccess, "$onSuccess");
        onSuccess.invoke();
    }

    private static final void onUpdateFailure(Function0 onFailure, Exception it1) {
        Intrinsics.checkNotNullParameter(onFailure, "$onFailure");
        Intrinsics.checkNotNullParameter(it1, "it");
        onFailure.invoke();
    }

    /**
     * Same forwarding, for removeClient.
     */
    private static final void onRemoveSuccess(Function0 onSuccess, Void it1) {
        Intrinsics.checkNotNullParameter(onSuccess, "$onSuccess");
        onSuccess.invoke();
    }

    private static final void onRemoveFailure(Function0 onFailure, Exception it1) {
        Intrinsics.checkNotNullParameter(onFailure, "$onFailure");
        Intrinsics.checkNotNullParameter(it1, "it");
        onFailure.invoke();
    }

    /**
     * Static bridge that lets the anonymous listener in observeClients call the private
     * replaceInList.
     */
    public static final void accessReplaceInList(ClientRepository clientRepository, InvoiceClient clientModel) {
        clientRepository.replaceInList(clientModel);
    }

    public static final void accessReadLastUpdated(ClientRepository clientRepository, DataSnapshot dataSnapshot) {
        clientRepository.readLastUpdated(dataSnapshot);
    }

    /**
     * indexOf finds the old entry through InvoiceClient's equality. The new object overwrites it
     * at the same position, so the list's size is unchanged until the sort in observeClients.
     */
    private final void replaceInList(InvoiceClient clientModel) {
        int index = this.adapter.getItems().indexOf(clientModel);
        this.adapter.getItems().set(index, clientModel);
    }

    /**
     * Only the first child is read. With the query ordered by updated, that child has the smallest
     * updated value in the page. The next query ends one below it, so the next page holds older
     * clients only. Example: a first child updated at 5000 sets lastUpdated to 4999.
     */
    private final void readLastUpdated(DataSnapshot dataSnapshot) {
        Iterable<DataSnapshot> children = dataSnapshot.getChildren();
        Intrinsics.checkNotNullExpressionValue(children, "dataSnapshot.children");
        DataSnapshot first = CollectionsKt.firstOrNull(children);
        if (first != null) {
            InvoiceClient clientModel = first.getValue(InvoiceClient.class);
            // If the first child is absent or does not map to a client, lastUpdated keeps its
            // value.
            if (clientModel != null) {
                this.lastUpdated = clientModel.getUpdated() - 1;
            }
        }
    }

    @NotNull
    public final ItemsAdapterBase getAdapter() {
        return this.adapter;
    }

    /**
     * Returns the live set rather than a copy, so a caller's changes alter which clients
     * observeClients treats as new.
     */
    @NotNull
    public final Set<String> getClientKeys() {
        return this.clientKeys;
    }

    @Override
    public void search(@NotNull String title, @NotNull final Function1 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        // Locale.ROOT keeps the lowercasing the same on every device locale.
        String lowerCase = title.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        // A new list for each call, so every callback delivers only its own query's results.
        final List invoiceClients = new ArrayList();
        // The range runs from the term to the term followed by a very high code point, so it
        // covers every searchTerm that starts with the term; for example, "ac" matches "acme" but
        // not "ad". At most the first 15 matches in searchTerm order are read, once.
        this.clientsRef.orderByChild(this.searchTermPath).startAt(lowerCase).endAt(lowerCase + "\uf8ff").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NotNull DatabaseError databaseError) {
                Intrinsics.checkNotNullParameter(databaseError, "databaseError");
                onFailure.invoke();
            }

            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                Intrinsics.checkNotNullParameter(dataSnapshot, "dataSnapshot");
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    InvoiceClient clientModel = postSnapshot.getValue(InvoiceClient.class);
                    if (clientModel != null) {
                        invoiceClients.add(clientModel);
                    }
                }
                // Children that did not map are skipped. With no matches, onSuccess still runs and
                // receives an empty list.
                onSuccess.invoke(invoiceClients);
            }
        });
    }

    /**
     * push() makes a new unique key on the client side. It is stored in the model before the
     * write, so the saved record carries its own key, which updateClient and removeClient later
     * use to address it. The caller's clientModel is changed, and the adapter list is not touched.
     */
    public final void addClient(@NotNull InvoiceClient clientModel, @NotNull final Function0 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(clientModel, "clientModel");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        DatabaseReference clientsRef = this.database.child(this.usersPath).child(this.userUid).child(this.clientsPath);
        Intrinsics.checkNotNullExpressionValue(clientsRef, "database.child(PATH_USER…rUID).child(PATH_CLIENTS)");
        String newKey = clientsRef.push().getKey();
        // Throws if push produced no key, before anything is written.
        Intrinsics.checkNotNull(newKey);
        clientModel.setClientKey(newKey);
        clientsRef.child(clientModel.getClientKey()).setValue(clientModel)
                .addOnSuccessListener(it1 -> onAddSuccess(onSuccess, it1))
                .addOnFailureListener(exc -> onAddFailure(onFailure, exc));
    }

    /**
     * Precondition: clientModel already has its clientKey, for example from addClient. setValue
     * replaces the whole record at that key, so fields missing from clientModel are dropped from
     * the stored record.
     */
    public final void updateClient(@NotNull InvoiceClient clientModel, @NotNull final Function0 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(clientModel, "clientModel");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        DatabaseReference invoiceClientRef = this.database.child(this.usersPath).child(this.userUid).child(this.clientsPath).child(clientModel.getClientKey());
        Intrinsics.checkNotNullExpressionValue(invoiceClientRef, "database.child(PATH_USER…ld(clientModel.clientKey)");
        invoiceClientRef.setValue(clientModel)
                .addOnSuccessListener(it1 -> onUpdateSuccess(onSuccess, it1))
                .addOnFailureListener(exc -> onUpdateFailure(onFailure, exc));
    }

    /**
     * Writing null deletes the record at the client's key. The adapter list and clientKeys are not
     * updated here.
     */
    public final void removeClient(@NotNull InvoiceClient clientModel, @NotNull final Function0 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(clientModel, "clientModel");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        DatabaseReference invoiceClientRef = this.database.child(this.usersPath).child(this.userUid).child(this.clientsPath).child(clientModel.getClientKey());
        Intrinsics.checkNotNullExpressionValue(invoiceClientRef, "database.child(PATH_USER…ld(clientModel.clientKey)");
        invoiceClientRef.setValue(null)
                .addOnSuccessListener(it1 -> onRemoveSuccess(onSuccess, it1))
                .addOnFailureListener(exc -> onRemoveFailure(onFailure, exc));
    }

    /**
     * onPreExecute runs synchronously before the query is attached. This loads the 15 latest clients
     * updated up to lastUpdated, once.
     */
    public final void observeClients(@NotNull final Function0 onPreExecute, @NotNull final Function1 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(onPreExecute, "onPreExecute");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        onPreExecute.invoke();
        // endAt is inclusive, and limitToLast keeps the 15 highest updated values at or below it.
        // Example: for 20 clients updated at 100, 200 … 2000 with lastUpdated far ahead, the page
        // holds 600–2000; readLastUpdated then sets 599, and the next page holds 100–500.
        this.clientsRef.orderByChild(this.updatedPath).endAt(this.lastUpdated).limitToLast(15).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                Intrinsics.checkNotNullParameter(dataSnapshot, "dataSnapshot");
                // An empty result leaves lastUpdated, the list and clientKeys unchanged.
                if (dataSnapshot.exists()) {
                    // Runs before the merge loop and reads the page's first child, which in this
                    // query's order is its oldest.
                    ClientRepository.accessReadLastUpdated(ClientRepository.this, dataSnapshot);
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    Intrinsics.checkNotNullExpressionValue(children, "dataSnapshot.children");
                    ClientRepository clientRepository = ClientRepository.this;
                    for (DataSnapshot child : children) {
                        InvoiceClient clientModel = child.getValue(InvoiceClient.class);
                        if (clientModel != null) {
                            // A known key replaces the shown entry instead of adding a duplicate;
                            // a new key is appended and recorded.
                            if (!clientRepository.getClientKeys().contains(clientModel.getClientKey())) {
                                List items = clientRepository.getAdapter().getItems();
                                Intrinsics.checkNotNullExpressionValue(clientModel, "clientModel");
                                items.add(clientModel);
                                Set clientKeys = clientRepository.getClientKeys();
                                String clientKey = clientModel.getClientKey();
                                Intrinsics.checkNotNullExpressionValue(clientKey, "clientModel.clientKey");
                                clientKeys.add(clientKey);
                            } else {
                                Intrinsics.checkNotNullExpressionValue(clientModel, "clientModel");
                                ClientRepository.accessReplaceInList(clientRepository, clientModel);
                            }
                        }
                    }
                    // Sorting by InvoiceClient's natural ordering sets the display order, whatever
                    // order the clients were appended in.
                    CollectionsKt.sort(ClientRepository.this.getAdapter().getItems());
                }
                // The adapter is notified even when the snapshot is empty. In that case onSuccess
                // receives 0.
                ClientRepository.this.getAdapter().notifyDataSetChanged();
                // onSuccess receives the page's size, counting children that did not map to a
                // client; onEmptyState receives the whole list's.
                onSuccess.invoke((int) dataSnapshot.getChildrenCount());
                onEmptyState.invoke(ClientRepository.this.getAdapter().getItems().size());
            }

            @Override
            public void onCancelled(@NotNull DatabaseError error) {
                Intrinsics.checkNotNullParameter(error, "error");
                // Nothing is changed on cancellation, so lastUpdated still points at the same page
                // for a retry.
                onFailure.invoke();
            }
        });
    }

    /**
     * Only the paging bound goes back to now. The list and clientKeys stay, so clients reloaded
     * from the newest page are replaced rather than duplicated.
     */
    public final void resetLastUpdated() {
        this.lastUpdated = System.currentTimeMillis();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
