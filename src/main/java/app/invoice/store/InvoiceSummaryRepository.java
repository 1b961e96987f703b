/*
 * Loads, searches and deletes one user's invoice or estimate summaries in the Firebase Realtime
 * Database and keeps an InvoiceSummaryAdapter's list in step with them. The estimates flag, fixed
 * at construction, picks the estimate_summaries or invoice_summaries subtree under users/<uid>,
 * and every query and delete goes through that one reference. loadNewInvoices pages by
 * dateCreated, newest first, merges by key through invoiceKeys and moves lastCreated back after
 * each page. loadInvoicesByStatus clears the list and keys, resets lastCreated and refills the
 * list with one status. search tries an exact invoiceNumber match, falls back to a searchTerm
 * prefix match and hands its results to the caller without touching the adapter.
 */
package app.invoice.store;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import app.adapter.InvoiceSummaryAdapter;

import app.invoice.InvoiceSummary;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class InvoiceSummaryRepository implements ItemSearch {

    public static final Companion Companion = new Companion(null);

    @NotNull
    private final InvoiceSummaryAdapter adapter;

    /**
     * Chooses the subtree in the constructor and is not read after that.
     */
    private final boolean estimates;

    @NotNull
    private final Function1 onEmptyState;

    @NotNull
    private final String userUid;

    /**
     * The constructor builds invoicesRef from literals with the same values as these fields.
     * dateCreatedPath, searchTermPath and invoiceNumberPath are the child keys that the queries
     * order by.
     */
    @NotNull
    private final String usersPath;

    @NotNull
    private final String invoicesPath;

    @NotNull
    private final String estimatesPath;

    @NotNull
    private final String updatedPath;

    @NotNull
    private final String dateCreatedPath;

    @NotNull
    private final String searchTermPath;

    @NotNull
    private final String invoiceNumberPath;

    /**
     * Keys of the summaries in the adapter list. A summary with a null key is never added, so the
     * set holds no null.
     */
    @NotNull
    private final Set<String> invoiceKeys;

    @NotNull
    private final DatabaseReference database;

    /**
     * Inclusive upper bound, in epoch milliseconds, on dateCreated for the next loadNewInvoices
     * page.
     */
    private long lastCreated;

    /**
     * Assigned only in the constructor; every query and the delete start from it.
     */
    @NotNull
    private DatabaseReference invoicesRef;

    /** Applies the default for {@code estimates} when bit 8 of {@code defaultsMask} is set. */
    public InvoiceSummaryRepository(String userUID, InvoiceSummaryAdapter adapter, Function1 onEmptyState, boolean estimates, int defaultsMask, DefaultConstructorMarker constructorMarker) {
        // Example: with defaultsMask 8 the estimates argument is ignored and false is used; with
        // mask 0 the passed value is kept.
        this(userUID, adapter, onEmptyState, (defaultsMask & 8) != 0 ? false : estimates);
    }

    public InvoiceSummaryRepository(@NotNull String userUID, @NotNull InvoiceSummaryAdapter adapter, @NotNull Function1 onEmptyState, boolean estimates) {
        Intrinsics.checkNotNullParameter(userUID, "userUID");
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        Intrinsics.checkNotNullParameter(onEmptyState, "onEmptyState");
        this.estimates = estimates;
        this.adapter = adapter;
        this.onEmptyState = onEmptyState;
        this.userUid = userUID;
        this.usersPath = "users";
        this.invoicesPath = "invoice_summaries";
        this.estimatesPath = "estimate_summaries";
        this.updatedPath = "updated";
        this.dateCreatedPath = "dateCreated";
        this.searchTermPath = "searchTerm";
        this.invoiceNumberPath = "invoiceNumber";
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        Intrinsics.checkNotNullExpressionValue(reference, "getInstance().reference");
        this.database = reference;
        // The first loadNewInvoices page holds the latest summaries created up to construction
        // time; readLastCreated moves this value back, page by page.
        this.lastCreated = System.currentTimeMillis();
        // Both subtrees share the same query logic; only the node name differs.
        DatabaseReference summariesRef = this.database.child("users").child(userUID).child(estimates ? "estimate_summaries" : "invoice_summaries");
        Intrinsics.checkNotNullExpressionValue(summariesRef, "database.child(PATH_USER…e PATH_INVOICE_SUMMARIES)");
        this.invoicesRef = summariesRef;
        this.invoiceKeys = new LinkedHashSet();
    }

    /**
     * Forwards the delete's outcome to the caller. The exception is not passed on.
     */
    private static final void onDeleteSuccess(Function0 onSuccess, Void it1) {
        Intrinsics.checkNotNullParameter(onSuccess, "$onSuccess");
        onSuccess.invoke();
    }

    private static final void onDeleteFailure(Function0 onFailure, Exception it1) {
        Intrinsics.checkNotNullParameter(onFailure, "$onFailure");
        Intrinsics.checkNotNullParameter(it1, "it");
        onFailure.invoke();
    }

    /**
     * Static bridges that let the anonymous listeners call the private replaceInList and
     * readLastCreated.
     */
    public static final void accessReplaceInList(InvoiceSummaryRepository invoiceSummaryRepository, InvoiceSummary invoiceSummary) {
        invoiceSummaryRepository.replaceInList(invoiceSummary);
    }

    public static final void accessReadLastCreated(InvoiceSummaryRepository invoiceSummaryRepository, DataSnapshot dataSnapshot) {
        invoiceSummaryRepository.readLastCreated(dataSnapshot);
    }

    /**
     * indexOf finds the old entry through InvoiceSummary's equality; the previous element that set
     * returns is discarded.
     */
    private final void replaceInList(InvoiceSummary invoiceSummary) {
        int index = this.adapter.getSummaries().indexOf(invoiceSummary);
        InvoiceSummary indexToSwap = (InvoiceSummary) this.adapter.getSummaries().set(index, invoiceSummary);
    }

    /**
     * Reads only the first child, which has the smallest dateCreated in a page ordered by
     * dateCreated. The next page ends one below it. Example: a first child with dateCreated 8000
     * sets lastCreated to 7999.
     */
    private final void readLastCreated(DataSnapshot dataSnapshot) {
        Iterable<DataSnapshot> children = dataSnapshot.getChildren();
        Intrinsics.checkNotNullExpressionValue(children, "dataSnapshot.children");
        DataSnapshot first = (DataSnapshot) CollectionsKt.firstOrNull(children);
        if (first != null) {
            InvoiceSummary invoiceSummary = (InvoiceSummary) first.getValue(InvoiceSummary.class);
            if (invoiceSummary != null) {
                // If the first child is absent or does not map, lastCreated keeps its value.
                this.lastCreated = invoiceSummary.getDateCreated() - 1;
            }
        }
    }

    @NotNull
    public final InvoiceSummaryAdapter getAdapter() {
        return this.adapter;
    }

    @NotNull
    public final Set<String> getInvoiceKeys() {
        // Returns the live set, not a copy.
        return this.invoiceKeys;
    }

    @Override
    public void search(@NotNull String title, @NotNull final Function1 onSuccess, @NotNull final Function0 onFailure) {
        Query query;
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        String lowerCase = title.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        try {
            // Whitespace is removed before parsing, so "12 34" becomes 1234.0 and matches
            // invoiceNumber 1234 exactly. parseDouble also accepts forms such as "1e3", which
            // searches for invoice number 1000 rather than for a prefix.
            query = this.invoicesRef.orderByChild(this.invoiceNumberPath).equalTo(Double.parseDouble(new Regex("\\s").replace(lowerCase, "")));
        } catch (Exception e) {
            // Any parse failure, such as for "acme", falls back to a prefix range on searchTerm.
            // This range uses the lowercased term with its whitespace kept.
            query = this.invoicesRef.orderByChild(this.searchTermPath).startAt(lowerCase).endAt(lowerCase + "\uf8ff");
        }
        Intrinsics.checkNotNullExpressionValue(query, "try {\n            baseIn…erm + \"\\uf8ff\")\n        }");
        // The 15-result cap applies to both query kinds. Each search is read once, so an earlier
        // search hands back no later results.
        query.limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NotNull DatabaseError error) {
                Intrinsics.checkNotNullParameter(error, "error");
                onFailure.invoke();
            }

            @Override
            public void onDataChange(@NotNull DataSnapshot snapshot) {
                Intrinsics.checkNotNullParameter(snapshot, "snapshot");
                // Built inside the callback, so each search result gets its own list.
                List invoiceSummaries = new ArrayList();
                Iterable<DataSnapshot> children = snapshot.getChildren();
                Intrinsics.checkNotNullExpressionValue(children, "snapshot.children");
                for (DataSnapshot child : children) {
                    InvoiceSummary summary = (InvoiceSummary) child.getValue(InvoiceSummary.class);
                    if (summary == null) {
                        return;
                    }
                    invoiceSummaries.add(summary);
                }
                // Results are sorted by InvoiceSummary's natural ordering before delivery, so the
                // caller does not get query order.
                CollectionsKt.sort(invoiceSummaries);
                onSuccess.invoke(invoiceSummaries);
            }
        });
    }

    /**
     * invoiceUID is a child key under the subtree chosen by estimates. Writing null deletes it.
     * The adapter list and invoiceKeys are not updated.
     */
    public final void deleteInvoice(@NotNull String invoiceUID, @NotNull final Function0 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(invoiceUID, "invoiceUID");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        this.invoicesRef.child(invoiceUID).setValue(null)
                .addOnSuccessListener(it1 -> onDeleteSuccess(onSuccess, it1))
                .addOnFailureListener(exc -> onDeleteFailure(onFailure, exc));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    /**
     * onPreExecute runs before the query is attached. This loads the 15 latest summaries created
     * up to lastCreated, once, and merges them into the adapter list.
     */
    public final void loadNewInvoices(@NotNull final Function0 onPreExecute, @NotNull final Function1 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(onPreExecute, "onPreExecute");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        onPreExecute.invoke();
        // Takes the 15 highest dateCreated values at or below lastCreated. Example: for 20
        // summaries created at 100 … 2000 and lastCreated far ahead, the page is 600–2000; the
        // bound then becomes 599.
        this.invoicesRef.orderByChild(this.dateCreatedPath).endAt(this.lastCreated).limitToLast(15).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NotNull DatabaseError error) {
                Intrinsics.checkNotNullParameter(error, "error");
                // lastCreated is unchanged on cancellation, so a retry asks for the same page.
                onFailure.invoke();
            }

            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                Intrinsics.checkNotNullParameter(dataSnapshot, "dataSnapshot");
                // An empty page leaves the bound, the list and the keys as they were.
                if (dataSnapshot.exists()) {
                    InvoiceSummaryRepository.accessReadLastCreated(InvoiceSummaryRepository.this, dataSnapshot);
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    Intrinsics.checkNotNullExpressionValue(children, "dataSnapshot.children");
                    InvoiceSummaryRepository invoiceSummaryRepository = InvoiceSummaryRepository.this;
                    for (DataSnapshot child : children) {
                        InvoiceSummary invoiceSummary = (InvoiceSummary) child.getValue(InvoiceSummary.class);
                        if (invoiceSummary != null) {
                            if (!invoiceSummaryRepository.getInvoiceKeys().contains(invoiceSummary.getInvoiceKey())) {
                                // A summary with no invoiceKey is skipped: it is neither shown nor
                                // recorded.
                                if (invoiceSummary.getInvoiceKey() != null) {
                                    List summaries = invoiceSummaryRepository.getAdapter().getSummaries();
                                    Intrinsics.checkNotNullExpressionValue(invoiceSummary, "invoiceSummary");
                                    summaries.add(invoiceSummary);
                                    Set invoiceKeys = invoiceSummaryRepository.getInvoiceKeys();
                                    String invoiceKey = invoiceSummary.getInvoiceKey();
                                    Intrinsics.checkNotNullExpressionValue(invoiceKey, "invoiceSummary.invoiceKey");
                                    invoiceKeys.add(invoiceKey);
                                }
                            } else {
                                Intrinsics.checkNotNullExpressionValue(invoiceSummary, "invoiceSummary");
                                InvoiceSummaryRepository.accessReplaceInList(invoiceSummaryRepository, invoiceSummary);
                            }
                        }
                    }
                    // Appends and replacements happen in arrival order; this sort sets the final
                    // display order.
                    CollectionsKt.sort(InvoiceSummaryRepository.this.getAdapter().getSummaries());
                }
                InvoiceSummaryRepository.this.getAdapter().notifyDataSetChanged();
                // onSuccess receives the page's size, onEmptyState the whole list's.
                onSuccess.invoke((int) dataSnapshot.getChildrenCount());
                onEmptyState.invoke(InvoiceSummaryRepository.this.getAdapter().getSummaries().size());
            }
        });
    }

    /**
     * statusDateCreated is compared as a string. For status 2 at time 1234, the range is "2_0" to
     * "2_1234". There is no page limit, so every summary in the range is loaded, once: a filter
     * left behind must not replace the list again.
     */
    public final void loadInvoicesByStatus(final int status, @NotNull final Function0 onPreExecute, @NotNull final Function1 onSuccess, @NotNull final Function0 onFailure) {
        Intrinsics.checkNotNullParameter(onPreExecute, "onPreExecute");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        onPreExecute.invoke();
        // Both bounds are strings. Calendar gives the current time in milliseconds, so the upper
        // bound covers summaries created up to the moment of the call.
        this.invoicesRef.orderByChild("statusDateCreated").startAt(status + "_0").endAt(status + "_" + Calendar.getInstance().getTimeInMillis()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NotNull DatabaseError error) {
                Intrinsics.checkNotNullParameter(error, "error");
                onFailure.invoke();
            }

            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                Intrinsics.checkNotNullParameter(dataSnapshot, "dataSnapshot");
                // The reset and clears happen only when the result arrives, so the old list stays
                // visible until it is replaced. Resetting lastCreated makes a later
                // loadNewInvoices start again from the newest summary.
                InvoiceSummaryRepository.this.resetLastCreated();
                InvoiceSummaryRepository.this.getAdapter().getSummaries().clear();
                InvoiceSummaryRepository.this.getInvoiceKeys().clear();
                if (dataSnapshot.exists()) {
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    Intrinsics.checkNotNullExpressionValue(children, "dataSnapshot.children");
                    InvoiceSummaryRepository invoiceSummaryRepository = InvoiceSummaryRepository.this;
                    for (DataSnapshot child : children) {
                        InvoiceSummary invoiceSummary = (InvoiceSummary) child.getValue(InvoiceSummary.class);
                        if (invoiceSummary != null) {
                            if (!invoiceSummaryRepository.getInvoiceKeys().contains(invoiceSummary.getInvoiceKey())) {
                                if (invoiceSummary.getInvoiceKey() != null) {
                                    List summaries = invoiceSummaryRepository.getAdapter().getSummaries();
                                    Intrinsics.checkNotNullExpressionValue(invoiceSummary, "invoiceSummary");
                                    summaries.add(invoiceSummary);
                                    Set invoiceKeys = invoiceSummaryRepository.getInvoiceKeys();
                                    String invoiceKey = invoiceSummary.getInvoiceKey();
                                    Intrinsics.checkNotNullExpressionValue(invoiceKey, "invoiceSummary.invoiceKey");
                                    invoiceKeys.add(invoiceKey);
                                }
                            } else {
                                // With invoiceKeys just cleared, this branch runs only when two
                                // children in this snapshot carry the same invoiceKey.
                                Intrinsics.checkNotNullExpressionValue(invoiceSummary, "invoiceSummary");
                                InvoiceSummaryRepository.accessReplaceInList(invoiceSummaryRepository, invoiceSummary);
                            }
                        }
                    }
                    CollectionsKt.sort(InvoiceSummaryRepository.this.getAdapter().getSummaries());
                }
                // Runs even for an empty result, so a status with no summaries shows an empty
                // list.
                InvoiceSummaryRepository.this.getAdapter().notifyDataSetChanged();
                // onSuccess receives the page's size, onEmptyState the whole list's.
                onSuccess.invoke((int) dataSnapshot.getChildrenCount());
                onEmptyState.invoke(InvoiceSummaryRepository.this.getAdapter().getSummaries().size());
            }
        });
    }

    /**
     * Moves only the paging bound. The list and invoiceKeys are kept.
     */
    public final void resetLastCreated() {
        this.lastCreated = System.currentTimeMillis();
    }
}
