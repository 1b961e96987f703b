/*
 * Drives the estimates list and its editors end to end under Robolectric, reading Firebase values
 * synchronously through result. Each test seeds, under users/<uid>, a full record and a summary
 * for every estimate. It then launches the app, moves the dashboard to the estimates page, and
 * acts through rows, dialogs and menus. Editors are built by hand from the intent the list asked
 * to start and are registered in editors so the After step closes them. returnTo feeds their
 * result back to the list, standing in for Android finishing them. Assertions check both the
 * adapter's keys and the stored values.
 */
package app.clients

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.adapter.InvoiceSummaryAdapter
import app.invoice.Invoice
import app.invoice.InvoiceItem
import app.invoice.InvoiceSummary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.velvilia.smartinvoice.AppStart
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.EstimateActivity
import com.velvilia.smartinvoice.activities.ExistingEstimateActivity
import com.velvilia.smartinvoice.activities.ExistingInvoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The estimates page of the Home tab, from the app's start, on a signed-in free account with free documents left. */
@RunWith(RobolectricTestRunner::class)
class EstimatesTest {
    /**
     * Reads currentUser right after the sign-up call, so everything below depends on sign-up
     * having finished before it returns; every database and storage path here hangs off this uid.
     */
    private val uid = FirebaseAuth.getInstance().run { createUserWithEmailAndPassword("owner@shop.example", "secret1"); currentUser!!.uid }
    private val user = FirebaseDatabase.getInstance().reference.child("users/$uid")
    /**
     * Sits under the key of e20, the estimate the first test deletes, so the file's removal can be
     * checked alongside the records.
     */
    private val signature = FirebaseStorage.getInstance().reference.child("signatures/$uid/e20/signature.svg")
    private lateinit var menu: Activity
    /**
     * A getter rather than a stored value, so each use finds the list in the menu startHome last
     * launched; reading it before startHome fails on the lateinit.
     */
    private val list get() = menu.findViewById<RecyclerView>(R.id.recycler_estimates)
    private val editors = mutableListOf<ActivityController<*>>()

    /** Editors left open would be made again, with no user, by a later test's night-mode change. */
    @After
    fun closeEditors() = editors.forEach { it.close() }

    /**
     * The controller is added to editors before setup, so an editor whose setup throws is still
     * closed after the test.
     */
    private fun <T : Activity> edit(type: Class<T>, intent: Intent) = Robolectric.buildActivity(type, intent).also { editors.add(it) }.setup()

    private fun idle() = ShadowLooper.idleMainLooper()
    /**
     * Casts whichever dialog was shown last, so callers must have just opened an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun enter(field: Int, text: String) {
        dialog().findViewById<EditText>(field)!!.setText(text)
        confirm()
    }

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Stored whole numbers come back as Long, hence 5L and 6L in the asserts; a deleted path gives
     * null.
     */
    private fun value(path: String) = user.child(path).get().result.value

    /** Stored estimates e1..e<count> with the given status, newest last, all past their due date. */
    private fun seed(count: Int, status: (Int) -> Int = { 5 }) = (1..count).forEach {
        // dateCreated rises with the index, so e<count> is the newest and heads the newest-first
        // list; dateDue of 1 puts every estimate past due. The single item costs 10 × index, so e1
        // totals 10.
        val estimate = Invoice().apply {
            invoiceKey = "e$it"; invoiceNumber = "$it"; docType = 2; invoiceStatus = status(it)
            dateCreated = 1_700_000_000_000L + it; dateDue = 1L
            invoiceItems = listOf(InvoiceItem().apply { title = "Visit"; rate = 10.0 * it; quantity = 1.0 })
        }
        user.child("invoices/e$it").setValue(estimate)
        // The summary, which the list reads, carries the same e<n> key that keys() returns and row
        // looks up.
        user.child("estimate_summaries/e$it").setValue(InvoiceSummary(estimate).apply { invoiceKey = "e$it" })
    }

    private fun startHome() {
        menu = AppStart.launch()
        // Page 1 of the dashboard holds the estimates list; page 0 holds invoices, as the
        // make-invoice test checks.
        menu.findViewById<ViewPager2>(R.id.viewpager_dashboard).currentItem = 1
        idle()
    }

    /**
     * Keys in the adapter's current order, which reflects paging and the chosen filter.
     */
    private fun keys() = (list.adapter as InvoiceSummaryAdapter).summaries.map { it.invoiceKey }

    /**
     * Scrolls to the row, then measures and lays out the list by hand at 1000 by 1000 so the row's
     * holder is bound; the !! fails if the key is not listed.
     */
    private fun row(key: String): View {
        val position = keys().indexOf(key)
        list.scrollToPosition(position)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun filter(option: Int): List<String> {
        menu.findViewById<View>(R.id.linear_filterby).performClick()
        dialog().findViewById<View>(option)!!.performClick()
        idle()
        return keys()
    }

    /** Taps the estimate's row and starts the screen the list asks for, as Android would. */
    private fun open(key: String): Pair<IntentForResult, ExistingEstimateActivity> {
        row(key).performClick()
        idle()
        val started = shadowOf(menu).nextStartedActivityForResult
        return started to edit(ExistingEstimateActivity::class.java, started.intent).get().also { idle() }
    }

    private fun returnTo(started: IntentForResult, editor: Activity) {
        // Hands the editor's own result code and data to the list, which then reacts as after a
        // real finish.
        shadowOf(menu).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idle()
    }

    @Test
    fun listPagesFiltersByStatusAndDeletesWithTheSignature() {
        // Even estimates get status 5 and odd ones 6; the filters below show 5 listed as open and
        // 6 as closed.
        seed(20) { if (it % 2 == 0) 5 else 6 }
        signature.putStream("<svg/>".byteInputStream(), StorageMetadata.Builder().build())
        startHome()
        // The first page holds 15 of the 20 estimates.
        assertEquals(15, list.adapter!!.itemCount)
        list.smoothScrollBy(0, 100_000)
        // Runs the delayed work the scroll set off, so the next page loads.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        assertEquals(20, list.adapter!!.itemCount)
        // Choosing All again reloads from the first page: 15, not 20.
        assertEquals(15, filter(R.id.filter_all).size)

        // Open lists e20, e18 … e2 and Closed lists e19 … e1, newest first.
        assertEquals((20 downTo 2 step 2).map { "e$it" }, filter(R.id.filter_open))
        assertEquals((19 downTo 1 step 2).map { "e$it" }, filter(R.id.filter_closed))
        assertEquals("CLOSED", menu.findViewById<TextView>(R.id.text_filterby).text)
        assertEquals(15, filter(R.id.filter_all).size)

        // A long press asks before deleting, and confirming removes the row, both records and the
        // signature file.
        row("e20").performLongClick()
        confirm()
        assertFalse("e20" in keys())
        assertNull(value("invoices/e20"))
        assertNull(value("estimate_summaries/e20"))
        assertFalse(signature.getBytes(100).isSuccessful)
        // an estimate past its due date stays open: the overdue status belongs to invoices
        assertEquals(5L, value("estimate_summaries/e18/invoiceStatus"))
    }

    @Test
    fun newEstimateIsSavedAsDraftCountedOnceAndListedThenTheLastFreeOneIsUsedUp() {
        // Two of three free documents are used, so this estimate is the last free one.
        FirebaseDatabase.getInstance().reference.child("metadata/$uid").setValue(mapOf("docsCreated" to 2, "invoiceLimit" to 3))
        startHome()
        menu.findViewById<View>(R.id.add_estimate_fab).performClick()
        val started = shadowOf(menu).nextStartedActivityForResult
        val screen = edit(EstimateActivity::class.java, started.intent)
        var editor = screen.get()
        // Opens the item picker, which the next line answers with one item at 3 × 10 = 30, the
        // total checked below.
        editor.addItemOnClickButton(View(editor))
        val items = arrayListOf(InvoiceItem().apply { title = "Paint"; rate = 10.0; quantity = 3.0 })
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(editor.getString(R.string.key_invoice_items), items))
        editor.invoiceNumberDialog(View(editor))
        enter(R.id.edit_invoice_number, "7")
        // Recreating the editor checks that the number 7 survives a configuration change.
        editor = screen.recreate().get()
        assertEquals("Estimate #7", editor.findViewById<TextView>(R.id.invoice_number).text.toString())

        editor.noteDialog(View(editor))
        enter(R.id.note_client, "Thanks")
        editor.findViewById<View>(R.id.dateSigned).performClick() // a removed signature saves at once
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, 3, null)
        // Back with unsaved changes asks first, and confirming saves a draft.
        editor.onBackPressed()
        confirm() // save draft
        returnTo(started, editor)

        val key = keys().single()
        assertEquals(listOf("7", "5", "30", "Thanks"),
            listOf("invoiceNumber", "invoiceStatus", "invoiceTotal", "invoiceNote").map { value("invoices/$key/$it").toString() })
        // docsCreated rose from 2 to 3 once, although the editor saved more than once.
        assertEquals(3L, FirebaseDatabase.getInstance().reference.child("metadata/$uid/docsCreated").get().result.value)
        menu.findViewById<View>(R.id.add_estimate_fab).performClick()
        idle()
        // With the limit reached, the FAB starts no editor and shows the dialog with the
        // redeem-offer button instead.
        assertNull(shadowOf(menu).nextStartedActivityForResult)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_redeemoffer).isShown)
    }

    @Test
    fun existingEstimateIsSavedOverItsRecordAndAClosedOneCannotBecomeAnInvoice() {
        seed(2) { if (it == 1) 6 else 5 }
        startHome()
        val (started, editor) = open("e2")
        assertEquals("Estimate #2", editor.findViewById<TextView>(R.id.invoice_number).text.toString())
        editor.noteDialog(View(editor))
        enter(R.id.note_client, "Valid 30 days")
        assertEquals("Note: Valid 30 days", editor.findViewById<TextView>(R.id.attached_note).text.toString())
        // Save as draft writes over e2's existing record and summary, so no third key appears.
        shadowOf(editor).clickMenuItem(R.id.action_save_as_draft)
        returnTo(started, editor)

        assertEquals(setOf("e1", "e2"), (value("invoices") as Map<*, *>).keys)
        assertEquals("Valid 30 days", value("invoices/e2/invoiceNote"))
        assertTrue(value("estimate_summaries/e2/updated") as Long > 0)
        // An open estimate offers the make-invoice action, which uses the action_mark_as_paid id.
        assertTrue(shadowOf(editor).optionsMenu.findItem(R.id.action_mark_as_paid).isVisible)
        val (closedStarted, closed) = open("e1")
        assertNull(shadowOf(closed).optionsMenu.findItem(R.id.action_mark_as_paid))
        // a closed estimate offers no Save draft, which would open it again; back saves it closed
        assertNull(shadowOf(closed).optionsMenu.findItem(R.id.action_save_as_draft))
        closed.noteDialog(View(closed))
        enter(R.id.note_client, "Done")
        // Back, then confirm, saves the note while the status stays 6.
        closed.onBackPressed()
        confirm()
        returnTo(closedStarted, closed)
        assertEquals(listOf("Done", 6L), listOf(value("invoices/e1/invoiceNote"), value("invoices/e1/invoiceStatus")))
    }

    @Test
    fun makeInvoiceSavesTheInvoiceClosesTheEstimateAndOpensTheInvoice() {
        seed(1)
        startHome()
        val (started, editor) = open("e1")
        shadowOf(editor).clickMenuItem(R.id.action_mark_as_paid)
        returnTo(started, editor)

        assertEquals(6L, value("estimate_summaries/e1/invoiceStatus"))
        assertEquals(6L, value("invoices/e1/invoiceStatus"))
        // Exactly one invoice summary exists, with status 1 and the estimate's total of 10 × 1 =
        // 10.
        val invoice = (value("invoice_summaries") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf(1L, 10L), listOf(invoice["invoiceStatus"], invoice["invoiceTotal"]))
        // After making the invoice, the dashboard moves to the invoices page, which lists the new
        // invoice.
        assertEquals(0, menu.findViewById<ViewPager2>(R.id.viewpager_dashboard).currentItem)
        assertEquals(1, menu.findViewById<RecyclerView>(R.id.recycler_invoices).adapter!!.itemCount)
        // The list then opens the new invoice in its editor, passing the Invoice under the new
        // key.
        val opened = shadowOf(menu).nextStartedActivityForResult.intent
        assertEquals(ExistingInvoiceActivity::class.java.name, opened.component!!.className)
        assertEquals(invoice["invoiceKey"], (opened.getSerializableExtra(menu.getString(R.string.key_invoice_model)) as Invoice).invoiceKey)
    }
}
