/*
 * Writes status 4 for one estimate through a single Firebase Realtime Database multi-path update
 * and returns the pending Task. It returns null, and writes nothing, when no user is signed in.
 */
package app.clients

import app.invoice.InvoiceSummary
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.HashMap

object CloseStatusUpdater: (InvoiceSummary) -> Task<*>? {
    override fun invoke(invoiceSummary: InvoiceSummary): Task<*>? {
        return markClosed(invoiceSummary)
    }

    private fun markClosed(invoiceSummaryModel: InvoiceSummary): Task<*>? {
        val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return null
        val userId = firebaseUser.uid ?: return null

        // The in-memory model is set to 4 before the write is sent, so the caller sees the new
        // status at once.
        invoiceSummaryModel.invoiceStatus = 4
        val childUpdates = HashMap<String, Any>()

        childUpdates["/users/$userId/estimate_summaries/${invoiceSummaryModel.invoiceKey}/invoiceStatus"] = 4
        // Joins status and creation date into one string, e.g. dateCreated 1700 gives "4_1700".
        childUpdates["/users/$userId/estimate_summaries/${invoiceSummaryModel.invoiceKey}/statusDateCreated"] = "4_${invoiceSummaryModel.dateCreated}"
        childUpdates["/users/$userId/invoices/${invoiceSummaryModel.invoiceKey}/invoiceStatus"] = 4

        // updateChildren applies all three paths as one atomic write.
        return FirebaseDatabase.getInstance().reference.updateChildren(childUpdates)
    }
}
