/*
 * Exercises the stores for one user's documents against the Firebase database. save writes an
 * invoice and its summary with a single updateChildren call; the test then checks EstimateStore's
 * count, per-year list, single fetch, metadata and delete. It also checks that InvoiceCopier
 * copies deeply, and that business details, the email and signatures go under the signed-in user's
 * paths. Results delivered through callbacks are checked only after idling the main looper, which
 * runs those callbacks.
 */
package app.invoice.store

import android.content.Context
import app.check.InvoiceCopier
import app.invoice.AccountInfo
import app.invoice.BusinessDetails
import app.invoice.Invoice
import app.invoice.InvoiceClient
import app.invoice.InvoiceItem
import app.invoice.InvoiceSummary
import app.invoice.util.EmailUploader
import app.invoice.util.InvoicePreferences
import android.graphics.Bitmap
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val ref = FirebaseDatabase.getInstance().reference

    /**
     * Months are zero-based as in Calendar, so at(2023, 11, 31, 23, 59, 59, 999) is the last
     * millisecond of 2023.
     */
    private fun at(year: Int, month: Int, day: Int, h: Int, m: Int, s: Int, ms: Int) =
        Calendar.getInstance().apply { set(year, month, day, h, m, s); set(Calendar.MILLISECOND, ms) }.timeInMillis

    /** Saved as InvoiceActivity/EstimateActivity save: the document and its summary in one update. */
    private fun save(status: Int, created: Long, summaries: String = "invoice_summaries") =
        Invoice(InvoicePreferences(context)).apply {
            invoiceStatus = status
            dateCreated = created
            invoiceNumber = "INV 7"
            invoiceClient = InvoiceClient().apply { fullName = "Ann" }
            invoiceItems = listOf(InvoiceItem("Nails", "box", 2.5, 1))
            businessDetails = BusinessDetails(businessName = "Shop")
            // One pushed key serves both paths, so the document and its summary share it.
            invoiceKey = ref.child("users/u1/invoices").push().key
            // Both paths are written in one update; the summaries argument lets a document's
            // summary land under estimate_summaries instead.
            ref.updateChildren(mapOf("/users/u1/invoices/$invoiceKey" to this, "/users/u1/$summaries/$invoiceKey" to InvoiceSummary(this)))
        }

    @Test
    fun documentsAreOpenedCountedAndListedPerYearAndDeleted() {
        // Five documents: status 2 at the first and at the last millisecond of 2023, status 2 at
        // the first millisecond of 2024, and statuses 1 and 3 in mid-2023.
        val first = save(2, at(2023, 0, 1, 0, 0, 0, 0))
        save(2, at(2023, 11, 31, 23, 59, 59, 999), "estimate_summaries")
        save(2, at(2024, 0, 1, 0, 0, 0, 0))
        save(1, at(2023, 5, 1, 0, 0, 0, 0))
        save(3, at(2023, 5, 2, 0, 0, 0, 0))
        ref.child("metadata/u1").setValue(AccountInfo().apply { docsCreated = 4 })
        val store = EstimateStore("u1")

        // 2: the two status-2 documents of 2023, including the one at its last millisecond; the
        // one from the first moment of 2024 is left out.
        assertEquals(2L, runBlocking { store.countSummariesForYear(2, 2023) })
        var year: List<Invoice> = emptyList()
        var opened: Invoice? = null
        var account: AccountInfo? = null
        // All three requests are queued first; their callbacks run on the idle below.
        store.fetchInvoicesForYear(2023, { year = it }, { fail() })
        store.fetchInvoice(first.invoiceKey, { opened = it }, { fail() })
        store.fetchMetadata { account = it }
        ShadowLooper.idleMainLooper()
        // statuses 2, 2 and 3 of 2023: drafts and 2024 stay out
        assertEquals(listOf(2, 2, 3), year.map { it.invoiceStatus }.sorted())
        assertEquals("INV 7", opened!!.invoiceNumber)
        assertEquals("Ann", opened!!.invoiceClient.fullName)
        assertEquals(2.5, opened!!.invoiceItems[0].rate, 0.0)
        assertEquals("Shop", opened!!.businessDetails.businessName)
        // The summary turns the number "INV 7" into 7.
        assertEquals(7, InvoiceSummary(opened).invoiceNumber)
        assertEquals(4, account!!.docsCreated)

        store.deleteInvoice(first.invoiceKey, {}, { fail() })
        ShadowLooper.idleMainLooper()
        // Five were saved and one was deleted, so four remain.
        assertEquals(4L, ref.child("users/u1/invoices").get().result.childrenCount)
    }

    @Test
    fun aCopiedDocumentSharesNothingWithItsSource() {
        val source = save(5, 1L, "estimate_summaries")
        val copy = InvoiceCopier.copy(source) as Invoice
        // The edits to the copy below leave the source unchanged, so the client and its items are
        // separate objects.
        copy.invoiceClient.fullName = "Bob"
        copy.invoiceItems[0].rate = 9.0
        assertEquals("Ann", source.invoiceClient.fullName)
        assertEquals(2.5, source.invoiceItems[0].rate, 0.0)
        assertNotSame(source.businessDetails, copy.businessDetails)
    }

    @Test
    fun businessDetailsEmailAndSignatureAreKeptForTheSignedInUser() {
        // with no user signed in the details are kept on the device only
        BusinessDetailsRepository().saveBusinessDetails(context, BusinessDetails(businessName = "Bea's"))
        // Nothing is written under a path built from a missing uid.
        assertFalse(ref.child("users/null").get().result.exists())
        assertEquals("Bea's", runBlocking { BusinessDetailsRepository().getBusinessDetails(context) }.businessName)

        val auth = FirebaseAuth.getInstance()
        // Creating the user signs it in; the uid is read right after.
        auth.createUserWithEmailAndPassword("ann@example.com", "secret1")
        val uid = auth.currentUser!!.uid
        val details = BusinessDetails(businessName = "Ann's Shop", email = "shop@example.com")
        BusinessDetailsRepository().saveBusinessDetails(context, details)
        EmailUploader().saveEmail("shop@example.com")
        assertEquals("Ann's Shop", ref.child("users/$uid/business_details/businessName").get().result.value)
        assertEquals("shop@example.com", ref.child("metadata/$uid/email").get().result.value)
        // A value changed in the database appears in the next getBusinessDetails, so once signed
        // in the details are read from the database, not from the copy saved earlier.
        ref.child("users/$uid/business_details/phone").setValue("555")
        assertEquals("555", runBlocking { BusinessDetailsRepository().getBusinessDetails(context) }.phone)

        val invoice = Invoice(InvoicePreferences(context)).apply { invoiceKey = "k1" }
        val signatures = SignatureStorage()
        // A 240 by 60 image holding a 160 by 20 black rectangle.
        signatures.uploadSignature(invoice, "<svg xmlns='http://www.w3.org/2000/svg' width='240' height='60'>" +
            "<rect x='40' y='20' width='160' height='20' fill='black'/></svg>")
        var bitmap: Bitmap? = null
        signatures.downloadSignature(invoice) { b: Any? -> bitmap = b as Bitmap? }
        ShadowLooper.idleMainLooper()
        // Uploading also writes the invoice's key under the user's invoice path.
        assertEquals("k1", ref.child("users/$uid/invoices/k1/invoiceKey").get().result.value)
        assertEquals(80, bitmap!!.width)
        // The asserted 80 by 10 is half the rectangle's 160 by 20, not half the 240 by 60 canvas.
        assertEquals(10, bitmap!!.height)

        signatures.deleteSignature("k1")
        signatures.downloadSignature(invoice) { b: Any? -> bitmap = b as Bitmap? }
        ShadowLooper.idleMainLooper()
        // After deleteSignature, the download hands back null.
        assertNull(bitmap)
    }
}
