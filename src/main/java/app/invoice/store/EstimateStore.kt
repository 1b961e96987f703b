/*
 * Deletes and reads one user's invoices and counts that user's summaries, all below
 * users/<userUID> in the Firebase Realtime Database, except fetchMetadata, which reads
 * metadata/<userUID> at the root. Reads use single-value listeners and report through callbacks,
 * while countSummariesForYear suspends and adds the results of two queries. Year ranges are built
 * by setting Calendar fields and are compared as millisecond timestamps: as numbers against
 * dateCreated, and as "<status>_<millis>" strings against statusDateCreated.
 */
package app.invoice.store

import app.invoice.AccountInfo
import app.invoice.Invoice
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.Locale

class EstimateStore(private val userUID: String) : ItemSearch {

    private val usersPath = "users"
    private val invoicesPath = "invoices"
    private val updatedPath = "updated"
    /**
     * The root reference is taken once and shared by every method except fetchMetadata.
     */
    private val database = FirebaseDatabase.getInstance().reference
    private val dateCreatedPath = "dateCreated"

    override fun search(
        title: String,
        onSuccess: (Any) -> Unit,
        onFailure: () -> Unit
    ) {

    }

    fun deleteInvoice(
        invoiceUID: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        val invoiceReference = database.child(usersPath).child(userUID).child(invoicesPath).child(invoiceUID)
        // Writing null removes the invoice node with all its children; the callbacks receive no
        // error details.
        invoiceReference.setValue(null).addOnSuccessListener {
            onSuccess()
        }.addOnFailureListener {
            onFailure()
        }
    }

    /**
     * The year bounds come from a Calendar with the US locale but the default time zone, so the
     * bounds are local midnight on 1 January and the last millisecond of 31 December.
     */
    suspend fun countSummariesForYear(status: Int, year: Int): Long {
        val calStart = Calendar.getInstance(Locale.US)
        calStart.set(Calendar.HOUR_OF_DAY, 0)
        calStart.set(Calendar.MINUTE, 0)
        calStart.set(Calendar.SECOND, 0)
        calStart.set(Calendar.MILLISECOND, 0)
        calStart.set(Calendar.MONTH, Calendar.JANUARY)
        calStart.set(Calendar.DAY_OF_MONTH, 1)
        calStart.set(Calendar.YEAR, year)

        val calEnd = Calendar.getInstance(Locale.US)
        calEnd.set(Calendar.HOUR_OF_DAY, 23)
        calEnd.set(Calendar.MINUTE, 59)
        calEnd.set(Calendar.SECOND, 59)
        calEnd.set(Calendar.MILLISECOND, 999)
        calEnd.set(Calendar.MONTH, Calendar.DECEMBER)
        calEnd.set(Calendar.DAY_OF_MONTH, 31)
        calEnd.set(Calendar.YEAR, year)

        val estimateSummaries = database.child(usersPath).child(userUID).child("estimate_summaries")
        val invoiceSummaries = database.child(usersPath).child(userUID).child("invoice_summaries")
        // Both counts are requested in parallel and added once both have arrived.
        val estimateRequest = CoroutineScope(Dispatchers.IO).async {
            // The keys are compared as strings: the "<status>_" prefix limits results to one
            // status, and while both millisecond values have the same number of digits the suffix
            // orders like the number, so status 3 matches keys from "3_<start millis>" through
            // "3_<end millis>".
            estimateSummaries.orderByChild("statusDateCreated")
                .startAt("${status}_${calStart.timeInMillis}")
                .endAt("${status}_${calEnd.timeInMillis}").get()
                .await().childrenCount
        }
        val invoiceRequest = CoroutineScope(Dispatchers.IO).async {
            invoiceSummaries.orderByChild("statusDateCreated")
                .startAt("${status}_${calStart.timeInMillis}")
                .endAt("${status}_${calEnd.timeInMillis}").get()
                .await().childrenCount
        }

        // Either failed query makes its await throw here. Both requests run in new scopes rather
        // than the caller's, so cancelling the caller does not cancel them.
        return estimateRequest.await() + invoiceRequest.await()
    }

    /**
     * onSuccess runs only when the node has children; an empty node or a cancelled read calls
     * nothing.
     */
    fun fetchMetadata(onSuccess: (AccountInfo) -> Unit) {
        FirebaseDatabase.getInstance().reference.child("metadata").child(userUID).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.hasChildren()) {
                    val metadata = snapshot.getValue(AccountInfo::class.java)!!
                    onSuccess(metadata)
                }
            }
        })
    }

    /**
     * onSuccess runs only when the node exists and maps to an Invoice; a missing invoice calls
     * neither callback.
     */
    fun fetchInvoice(
        invoiceUID: String,
        onSuccess: (Invoice) -> Unit?,
        onFailure: () -> Unit
    ) {
        val invoiceQueue = database.child(usersPath).child(userUID).child(invoicesPath)
        val invoiceReference = invoiceQueue.child(invoiceUID)
        // Read once: a later change of the invoice (the editor saving it) must not open it again.
        invoiceReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                onFailure()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    val invoice = dataSnapshot.getValue(Invoice::class.java)
                    invoice?.let { onSuccess(it) }
                }
            }
        })
    }

    fun fetchInvoicesForYear(
        year: Int,
        onSuccess: (ArrayList<Invoice>) -> Unit,
        onFailure: () -> Unit
    ) {
        // The start is 00:00:00.000 on 1 January and the end is 23:59:59.999 on 31 December of the
        // given year, in the device time zone.
        val calStart = Calendar.getInstance()
        calStart.set(Calendar.HOUR_OF_DAY, 0)
        calStart.set(Calendar.MINUTE, 0)
        calStart.set(Calendar.SECOND, 0)
        calStart.set(Calendar.MILLISECOND, 0)
        calStart.set(Calendar.MONTH, Calendar.JANUARY)
        calStart.set(Calendar.DAY_OF_MONTH, 1)
        calStart.set(Calendar.YEAR, year)

        val calEnd = Calendar.getInstance()
        calEnd.set(Calendar.HOUR_OF_DAY, 23)
        calEnd.set(Calendar.MINUTE, 59)
        calEnd.set(Calendar.SECOND, 59)
        calEnd.set(Calendar.MILLISECOND, 999)
        calEnd.set(Calendar.MONTH, Calendar.DECEMBER)
        calEnd.set(Calendar.DAY_OF_MONTH, 31)
        calEnd.set(Calendar.YEAR, year)

        val invoiceQueue = database.child(usersPath).child(userUID).child(invoicesPath)
        // The bounds are passed as doubles because the database compares numeric values as
        // doubles.
        invoiceQueue.orderByChild(dateCreatedPath).startAt(calStart.timeInMillis.toDouble())
            .endAt(calEnd.timeInMillis.toDouble())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    onFailure()
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val invoices = ArrayList<Invoice>()
                    if (dataSnapshot.exists()) {
                        for (snapshot in dataSnapshot.children) {
                            val invoice = requireNotNull(snapshot.getValue(Invoice::class.java))
                            // Only sent, paid and overdue invoices are kept; any other status is
                            // dropped from the result.
                            if (invoice.invoiceStatus == Invoice.INVOICE_STATUS_SENT || invoice.invoiceStatus == Invoice.INVOICE_STATUS_PAID || invoice.invoiceStatus == Invoice.INVOICE_STATUS_OVERDUE) {
                                invoices.add(invoice)
                            }
                        }
                    }
                    // Called even when nothing matched, in which case the list is empty.
                    onSuccess(invoices)
                }
            })
    }
}
