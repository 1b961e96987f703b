/*
 * Drives the Home tab and the invoice editors under Robolectric as a user would, then checks both
 * the screens and what landed in the Realtime Database under the signed-in user's node. Tests
 * first seed invoices and their summaries with seed and launch the app through home. They then tap
 * views, menu items and dialogs, idling the main looper wherever posted work must land before
 * anything is read. Screens that are started for a result are either checked and started by follow
 * or answered in place by Steps.answer. The dialog helpers always read the latest dialog, so each
 * step must act on the dialog it has just opened before opening another. The uid comes from
 * Steps.signIn when the instance is built, and Steps.closeAll ends every test.
 */
package com.velvilia.smartinvoice.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.adapter.InvoiceSummaryAdapter
import app.clients.Steps
import app.clients.Steps.answer
import app.clients.Steps.confirm
import app.clients.Steps.row
import app.clients.Steps.scrollToEnd
import app.clients.Steps.submit
import app.clients.Steps.tapDialogButton
import app.clients.Steps.texts
import app.clients.Steps.type
import app.invoice.Invoice
import app.invoice.InvoiceItem
import app.invoice.InvoicePayment
import app.invoice.InvoiceSummary
import app.invoice.util.InvoicePreferences
import app.invoice.util.ReminderStore
import com.google.firebase.database.FirebaseDatabase
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.velvilia.smartinvoice.AppStart
import com.velvilia.smartinvoice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The invoice jobs, started from MainMenu's Home tab as a user does them. */
@RunWith(RobolectricTestRunner::class)
class InvoicesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every path below this root is built as "users/$uid/..." or "metadata/$uid/...", so data
     * written by one test user never reaches another's checks.
     */
    private val ref = FirebaseDatabase.getInstance().reference
    /**
     * Captured once per instance, so seeded dates and the overdue checks compare against the same
     * instant; 864_000_000 ms is ten days ahead, 86_400_000 ms one day.
     */
    private val now = System.currentTimeMillis()
    /**
     * Signed in while the instance is built, before any test body runs, so seed can already write
     * under this uid.
     */
    private val uid = Steps.signIn()

    @After
    fun close() = Steps.closeAll()

    /**
     * Reads one value under the user's node from the result of get(); a path that was deleted or
     * never written yields null, which the delete checks compare against.
     */
    private fun stored(path: String): Any? = ref.child("users/$uid/$path").get().result.value

    /**
     * Gives the child keys of a map node, or an empty set when the node is absent, so a count of
     * zero can be asserted after everything is deleted.
     */
    private fun storedKeys(path: String) = (stored(path) as Map<*, *>?)?.keys ?: emptySet<Any>()

    /**
     * Writes the full invoice and its summary under the same key, the pair that the list and the
     * editor read; the invoice number is the key without its first letter, so "k16" becomes "16",
     * and the only item is 3 Nails at 10.0, giving a total of 30.
     */
    private fun seed(key: String, created: Long, status: Int, due: Long = now + 864_000_000) {
        val invoice = Invoice().apply {
            invoiceKey = key; invoiceNumber = key.drop(1); invoiceStatus = status; docType = 1
            dateCreated = created; dateDue = due; taxType = 1; discountType = 1
            invoiceItems = arrayListOf(InvoiceItem().apply { title = "Nails"; rate = 10.0; quantity = 3.0 })
        }
        ref.child("users/$uid/invoices/$key").setValue(invoice)
        // The summary's invoiceKey is set explicitly, so it matches the database path it is stored
        // under.
        ref.child("users/$uid/invoice_summaries/$key").setValue(InvoiceSummary(invoice).apply { invoiceKey = key })
    }

    /**
     * Unless cardsSeen is false, the two tutorial reminders are marked done first, which keeps the
     * card slot empty and the invoice list, empty state and add button in view.
     */
    private fun home(cardsSeen: Boolean = true): Activity {
        if (cardsSeen) ReminderStore(context).run {
            markDone("com.velvilia.TUTORIAL_QUICK_SETUP"); markDone("com.velvilia.TUTORIAL_SIGNATURE_FEATURE")
        }
        return AppStart.launch()
    }

    /** The screen [from] started for a result, run as the app starts it. */
    private fun <T : Activity> follow(from: Activity, screen: Class<T>): T {
        // Takes the intent that the shadow recorded for the next start-for-result and checks its
        // target, then starts that screen with the very same intent, extras included.
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(screen.name, intent.component!!.className)
        return Steps.start(screen, intent)
    }

    /**
     * Every dialog helper below assumes that the latest dialog is the one the previous tap opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    /** Picks the item [id] of the screen's own options menu. */
    private fun Activity.menu(id: Int) = assertTrue(shadowOf(this).optionsMenu.performIdentifierAction(id, 0))

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Taps the row holding the view [id], as the editor rows carry the click. */
    private fun Activity.tapRow(id: Int) = (findViewById<View>(id).parent as View).performClick()

    /** Picks [option] in the list's filter dialog. */
    private fun Activity.filter(option: Int) {
        tap(R.id.linear_filterby)
        dialog().findViewById<View>(option).performClick()
        // The list applies the chosen filter in posted work, so the looper is idled before any
        // count is read.
        ShadowLooper.idleMainLooper()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only sets the field's text; the caller still has to confirm the dialog to apply it.
     */
    private fun fill(id: Int, text: String) = dialog().findViewById<EditText>(id).setText(text)

    /**
     * Seventeen invoices, created a second apart: k1 to k5 are status 1 (the drafts the draft
     * filter finds), k6 to k17 are status 2, and only k16 fell due a day ago.
     */
    @Test
    fun theListPagesAsTheUserScrollsMarksAnOverdueInvoiceAndFiltersByStatus() {
        val base = now - 100_000
        for (i in 1..17) seed("k$i", base + i * 1000, if (i <= 5) 1 else 2, if (i == 16) now - 86_400_000 else now + 864_000_000)
        val menu = home()
        val list = menu.findViewById<RecyclerView>(R.id.recycler_invoices)
        // The list loads a first page of 15 of the 17 invoices.
        assertEquals(15, list.adapter!!.itemCount)
        // the sent one past its due date was marked overdue in the list and in the database
        assertEquals(listOf(4L, 4L), listOf(stored("invoice_summaries/k16/invoiceStatus"), stored("invoices/k16/invoiceStatus")))

        // Scrolling to the end is expected to see 15 rows, then all 17 once the next page arrives.
        assertEquals(listOf(15, 17), list.scrollToEnd())
        menu.filter(R.id.filter_all)
        // Choosing All again starts over from a first page of 15.
        assertEquals(15, list.adapter!!.itemCount)

        menu.filter(R.id.filter_overdue)
        assertEquals("Overdue", list.row(0).findViewById<TextView>(R.id.invoice_stamp).text.toString())
        // Only k16 is overdue, so it is the single row, stamped "Overdue".
        assertEquals(1, list.adapter!!.itemCount)
        menu.filter(R.id.filter_draft)
        // The five status-1 invoices, k1 to k5.
        assertEquals(5, list.adapter!!.itemCount)
        menu.filter(R.id.filter_all)
        // An outside write to one summary while the list is shown must update that row in place
        // rather than add one, so the count stays 15.
        ref.child("users/$uid/invoice_summaries/k1/invoiceTotal").setValue(99)
        ShadowLooper.idleMainLooper()
        assertEquals(15, list.adapter!!.itemCount)
    }

    /**
     * Only k1 carries the search term "ann's shop", so the query "Ann" is expected to match it
     * whatever the case. Switching to tab 4 and back, idling a second each time, rebuilds the Home
     * page, and the search must still reach the new list.
     */
    @Test
    fun homeSearchFindsInvoicesByClientAlsoAfterAVisitToSettings() {
        seed("k1", now - 2000, 2); seed("k2", now - 1000, 2)
        ref.child("users/$uid/invoice_summaries/k1/searchTerm").setValue("ann's shop")
        val menu = home()
        val pager = menu.findViewById<ViewPager>(R.id.viewpager_main)
        // Settings and back; the Home page is rebuilt on its return
        for (tab in listOf(4, 0)) { pager.setCurrentItem(tab, false); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        assertTrue(menu.findViewById<Toolbar>(R.id.dashboard_toolbar).menu.performIdentifierAction(R.id.action_search, 0))
        menu.findViewById<MaterialSearchView>(R.id.dashboard_searchview).submit("Ann")
        // The adapter's own summaries are checked, not the rows, so only the filtered data counts.
        assertEquals(listOf("k1"), (menu.findViewById<RecyclerView>(R.id.recycler_invoices).adapter as InvoiceSummaryAdapter).summaries.map { it.invoiceKey })
    }

    @Test
    fun aRowOpensItsInvoiceAndALongPressDeletesItWithItsSignature() {
        seed("k1", now - 1000, 2)
        // The signature file is placed under firebase-storage/signatures/<uid>/<key> in filesDir,
        // and deleting the invoice must remove it.
        val signature = File(context.filesDir, "firebase-storage/signatures/$uid/k1/signature.svg")
        signature.parentFile!!.mkdirs(); signature.writeText("<svg/>")
        val menu = home()
        val list = menu.findViewById<RecyclerView>(R.id.recycler_invoices)

        list.row(0).performClick()
        // Idling lets the click's posted work start the editor before the recorded intent is read.
        ShadowLooper.idleMainLooper()
        val editor = follow(menu, ExistingInvoiceActivity::class.java)
        // The seeded number "1" is shown as "Invoice #1".
        assertEquals("Invoice #1", editor.text(R.id.invoice_number))

        list.row(0).performLongClick()
        confirm()
        // One long press and one confirm must remove the record, the summary and the signature
        // file.
        assertEquals(listOf(null, null, false), listOf(stored("invoice_summaries/k1"), stored("invoices/k1"), signature.exists()))
        assertEquals(0, list.adapter!!.itemCount)
        // With the last row gone, the empty-state view takes its place.
        assertTrue(menu.findViewById<View>(R.id.invoices_empty_state).isShown)
    }

    @Test
    fun theQuickSetupCardShowsAloneAndItsActionStartsTheSetup() {
        val menu = home(cardsSeen = false)
        val slot = menu.findViewById<ViewGroup>(R.id.linear_cardview_slot)
        // With neither tutorial done, only the quick-setup card is shown, not both.
        assertEquals(1, slot.childCount)
        // the empty-list text and the add button wait until the card is gone
        assertFalse(menu.findViewById<View>(R.id.invoices_empty_state).isShown)
        assertFalse(menu.findViewById<View>(R.id.add_invoice_fab).isShown)

        slot.findViewById<View>(R.id.action_button).performClick()
        // The card's action starts QuickSetupActivity for a result and removes the card, which
        // then reveals the empty state and the add button.
        assertEquals(QuickSetupActivity::class.java.name, shadowOf(menu).nextStartedActivityForResult.intent.component!!.className)
        assertEquals(0, slot.childCount)
        assertTrue(menu.findViewById<View>(R.id.invoices_empty_state).isShown && menu.findViewById<View>(R.id.add_invoice_fab).isShown)
    }

    @Test
    fun theFeedbackCardComesAfterFiveSavedInvoicesAndCanBeSnoozed() {
        // Five saved invoices are what make the feedback card appear on Home.
        repeat(5) { InvoicePreferences(context).incrementInvoicesSaved() }
        val menu = home()
        val slot = menu.findViewById<ViewGroup>(R.id.linear_cardview_slot)
        slot.findViewById<View>(R.id.positive_button).performClick()
        // The positive answer turns the card into a follow-up, whose title must equal that string
        // resource.
        assertEquals(context.getString(2131820689), slot.findViewById<TextView>(R.id.info_title).text.toString())

        slot.findViewById<View>(R.id.negative_button).performClick()
        assertEquals(0, slot.childCount)
        // The negative answer removes the card and moves the feedback reminder more than a day
        // ahead.
        assertTrue(ReminderStore(context).getReminderTime("com.velvilia.TUTORIAL_FEEDBACK") > now + 86_400_000)
    }

    @Test
    fun aNewInvoiceIsFilledInThroughItsScreensAndSavedAsADraft() {
        // Recent number "6" makes the editor open as "Invoice #7"; renamed to 42 and saved, the
        // next new invoice must open as #43.
        InvoicePreferences(context).setRecentInvoiceNumber("6")
        val menu = home()
        menu.tap(R.id.add_invoice_fab)
        val editor = answer(menu, InvoiceActivity::class.java) { fillIn(it) }
        // single() also checks that exactly one invoice was written.
        val key = storedKeys("invoices").single()
        val invoice = ref.child("users/$uid/invoices/$key").get().result.getValue(Invoice::class.java)!!
        // " 4 2 " typed with spaces is stored as "42"; status 1 is the draft; 176 and 30 are the
        // total and the payment traced in fillIn; Nails' quantity was edited to 2.
        assertEquals(listOf("42", "Ann", "Thanks", 1, 176.0, 30.0, 2.0), listOf(invoice.invoiceNumber, invoice.invoiceClient.fullName,
            invoice.invoiceNote, invoice.invoiceStatus, invoice.invoiceTotal, invoice.invoiceAmountPaid, invoice.invoiceItems.single().quantity))
        // The year comes from the date picker's 2030 choice.
        assertEquals(2030, Calendar.getInstance().apply { timeInMillis = invoice.dateDue }.get(Calendar.YEAR))
        assertEquals(176L, stored("invoice_summaries/$key/invoiceTotal"))
        // the free document is counted, the list shows it, and the next invoice takes the next number
        assertEquals(1L, ref.child("metadata/$uid/docsCreated").get().result.value)
        assertEquals(1, menu.findViewById<RecyclerView>(R.id.recycler_invoices).adapter!!.itemCount)
        assertTrue(editor.isFinishing)
        // the product and the client made in the editor's screens show on their tabs
        assertEquals(listOf("Nails"), menu.findViewById<RecyclerView>(R.id.recycler_items).texts(R.id.item_txtName))
        assertEquals(listOf("Ann"), menu.findViewById<RecyclerView>(R.id.recycler_clients).texts(R.id.item_clientName))
        menu.tap(R.id.add_invoice_fab)
        assertEquals("Invoice #43", follow(menu, InvoiceActivity::class.java).text(R.id.invoice_number))
    }

    /** Picks the client and two items in their screens, drops one, and sets each part of the invoice. */
    private fun fillIn(editor: InvoiceActivity) {
        // One above the recent number 6 that the test stored.
        assertEquals("Invoice #7", editor.text(R.id.invoice_number))

        // The picker adds a new client in its own detail screen; each nested answer hands its
        // result back to the screen that started it.
        editor.tap(R.id.client_name)
        answer(editor, ClientSelectionActivity::class.java) { picker ->
            picker.findViewById<View>(R.id.addNewClient).performClick()
            answer(picker, ClientDetailsActivity::class.java) { it.window.decorView.type(R.id.name_field, "Ann"); shadowOf(it).clickMenuItem(R.id.action_save_client) }
        }
        // Each item is added through the third child of the items container's parent; Nails costs
        // 100 and Glue 5.
        for (item in listOf("Nails" to "100", "Glue" to "5")) {
            (editor.findViewById<View>(R.id.itemsContainer).parent as ViewGroup).getChildAt(2).performClick()
            answer(editor, AddInvoiceItemActivity::class.java) { add ->
                add.findViewById<EditText>(R.id.auto_invoice_item_name).setText(item.first)
                add.findViewById<EditText>(R.id.edittext_invoice_item_cost).setText(item.second)
                add.findViewById<CheckBox>(R.id.checkbox_add_invoice_items).isChecked = true
                // Only Nails is saved to the product list.
                add.findViewById<CompoundButton>(R.id.switch_save_to_my_products).isChecked = item.first == "Nails"
                add.menu(R.id.action_add_invoice_item)
            }
        }
        val rows = editor.findViewById<ViewGroup>(R.id.itemsContainer)
        // Deleting row 0 drops Glue and leaves Nails as the only row.
        rows.getChildAt(0).performLongClick() // "Glue" sorts first
        confirm()
        // Nails at quantity 2 makes a subtotal of 2 × 100 = 200.
        rows.getChildAt(0).performClick()
        fill(R.id.edit_item_quantity, "2")
        confirm()
        // A percentage of the total: 20% of 200 is the $40.00 discount.
        editor.tapRow(R.id.invoice_discount)
        dialog().findViewById<View>(R.id.discountType_total_percentage).performClick()
        fill(R.id.editDiscountRate, "20")
        confirm()
        // Tax on the total: 10% of the 160 left is $16.00.
        editor.tapRow(R.id.invoice_tax)
        fill(R.id.editTaxRate, "10")
        dialog().findViewById<View>(R.id.taxTotal).performClick()
        confirm()
        // Picks 5 January 2030, as Calendar counts months from 0.
        editor.tapRow(R.id.invoice_due)
        (dialog() as DatePickerDialog).run { updateDate(2030, 0, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The picked date is applied in posted work.
        ShadowLooper.idleMainLooper()
        editor.tap(R.id.invoice_number)
        fill(R.id.edit_invoice_number, " 4 2 ")
        confirm()
        editor.tap(R.id.attached_note)
        fill(R.id.note_client, "Thanks")
        confirm()
        // 176 − 30 leaves the $146.00 balance.
        editor.tapRow(R.id.invoice_amount)
        fill(R.id.edit_amount_paid, "30")
        confirm()
        // 200 less 20% is 160, with 10% tax 176, of which 30 is paid
        assertEquals(listOf("$200.00", "$40.00", "$16.00", "$176.00", "$146.00"),
            listOf(R.id.invoice_subtotal, R.id.invoice_discount, R.id.invoice_tax, R.id.invoice_total, R.id.balance_due_display).map { editor.text(it) })

        // Saving as a draft writes status 1 and finishes the editor, which ends the answer block.
        editor.menu(R.id.action_save_as_draft)
    }

    /**
     * Discard runs first, so the count of 1 on the second pass comes only from the saved invoice
     * and not from the first.
     */
    @Test
    fun backWithUnsavedChangesDiscardsOrSavesTheNewInvoice() {
        for (save in listOf(false, true)) {
            val editor = Steps.start(InvoiceActivity::class.java)
            editor.tap(R.id.attached_note)
            fill(R.id.note_client, "Call first")
            confirm()
            // A typed note counts as an unsaved change, so back asks whether to save it.
            editor.onBackPressed()
            tapDialogButton(if (save) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
            assertTrue(editor.isFinishing)
            assertEquals(if (save) 1 else 0, storedKeys("invoice_summaries").size)
        }
    }

    /**
     * The seeded k1 is sent (status 2) with a total of 30. Paid in full records 30 paid and makes
     * it status 3 under the same key; deleting from a fresh editor removes both nodes.
     */
    @Test
    fun anExistingInvoiceIsSavedOverItsRecordAndSummaryAndDeleted() {
        seed("k1", now - 1000, 2)
        val invoice = ref.child("users/$uid/invoices/k1").get().result.getValue(Invoice::class.java)
        val intent = Intent(context, ExistingInvoiceActivity::class.java).putExtra(context.getString(R.string.key_invoice_model), invoice)
        val editor = Steps.start(ExistingInvoiceActivity::class.java, intent)
        editor.menu(R.id.action_add_payment)
        dialog().findViewById<View>(R.id.paidInFull).performClick()
        confirm()
        editor.onBackPressed()
        // Back asks whether to save, and the confirm saves it over the k1 record.
        confirm()
        // paid in full: the sent invoice is now paid, in the same record
        assertEquals(setOf("k1"), storedKeys("invoices"))
        assertEquals(listOf(3L, 3L, 30L), listOf(stored("invoices/k1/invoiceStatus"), stored("invoice_summaries/k1/invoiceStatus"), stored("invoices/k1/invoiceAmountPaid")))

        // The intent still holds the model as first read, and delete must still find k1 by its
        // key.
        val again = Steps.start(ExistingInvoiceActivity::class.java, intent)
        again.menu(R.id.action_delete)
        confirm()
        assertEquals(listOf(null, null), listOf(stored("invoices/k1"), stored("invoice_summaries/k1")))
    }

    /**
     * Starts a new editor and swaps in the given items with a 5% tax rate, for tests that call
     * recalculateTotals directly.
     */
    private fun editorWith(vararg items: InvoiceItem): InvoiceActivity {
        val editor = Steps.start(InvoiceActivity::class.java)
        editor.invoice2.invoiceItems = arrayListOf(*items)
        editor.invoice2.taxRate = 5.0
        return editor
    }

    @Test
    fun totalsFollowTheDiscountAndTaxModes() {
        // Item A is 2 × 50 = 100, taxable, with its own 10% discount; item B is 100 and not
        // taxable, giving a subtotal of 200.
        val taxed = InvoiceItem().apply { title = "A"; rate = 50.0; quantity = 2.0; taxable = 1; discount = 10.0; discountType = 2 }
        val editor = editorWith(taxed, InvoiceItem().apply { title = "B"; rate = 100.0; quantity = 1.0 })
        val invoice = editor.invoice2
        // The discount mode is set on both the editor and the invoice, the tax mode only on the
        // editor, and then the three amounts are read after recalculating.
        fun totals(discountType: Int, discount: Double, taxType: Int): List<Double> {
            editor.discountType = discountType; invoice.discountType = discountType; invoice.discount = discount
            editor.taxType = taxType
            editor.recalculateTotals()
            return listOf(invoice.invoiceDiscountAmount, invoice.invoiceTaxAmount, invoice.invoiceTotal)
        }
        // subtotal 200: 10% off is 20; 5% tax on the 180 left is 9, added or deducted
        assertEquals(listOf(20.0, 9.0, 189.0), totals(3, 10.0, 2))
        assertEquals(listOf(20.0, 9.0, 171.0), totals(3, 10.0, 4))
        // per taxable item: 5% of the undiscounted 100 of item A; a flat 15 off
        assertEquals(listOf(15.0, 5.0, 190.0), totals(4, 15.0, 3))
        // per item: 10% of item A only; no tax
        assertEquals(listOf(10.0, 0.0, 190.0), totals(2, 0.0, 1))
        // With no discount and no tax, the total is the subtotal, and with nothing paid the
        // balance is the same 200.
        assertEquals(listOf(0.0, 0.0, 200.0), totals(1, 0.0, 1))
        assertEquals(200.0, invoice.balanceDue, 0.0)
    }

    @Test
    fun paymentStatusIsPaidSentOrOverdue() {
        // One untaxed item of 100, so a payment of 100 covers it in full.
        val editor = editorWith(InvoiceItem().apply { title = "A"; rate = 100.0; quantity = 1.0 })
        val invoice = editor.invoice2
        fun status(paid: Double, due: Long, datePaid: Long = 0): Int {
            // The payment amount and its date go into the invoice's payment, and the date is also
            // set on the invoice itself.
            invoice.invoicePayment = InvoicePayment(paid, datePaid, 0)
            invoice.dateDue = due; invoice.datePaid = datePaid
            editor.taxType = 1
            editor.recalculateTotals()
            return editor.computePaymentStatus()
        }
        // Paid in full counts as paid (3) even after the due date.
        assertEquals(3, status(100.0, now - 1000))
        // Part paid and not yet due stays sent (2).
        assertEquals(2, status(40.0, now + 100_000))
        assertEquals(4, status(40.0, now - 1000))
        // A partial payment date does not make a past-due invoice anything but overdue (4).
        assertEquals(4, status(40.0, now - 1000, datePaid = now - 500))
    }

    @Test
    fun aCancelledTaxChoiceIsDroppedAndASavedNewInvoiceIsKeptOnceOrDeleted() {
        // Reset to 0 so that the later 1 shows exactly one count for this invoice.
        ref.child("metadata/$uid/docsCreated").setValue(0)
        val controller = Robolectric.buildActivity(InvoiceActivity::class.java).setup()
        controller.get().tapRow(R.id.invoice_due)
        (dialog() as DatePickerDialog).run { updateDate(2030, 0, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        ShadowLooper.idleMainLooper()
        // the restored screen shows the chosen due date in its due row
        val editor = controller.recreate().get()
        // The invoice date shows today, formatted with the editor's dateFormat.
        assertEquals(editor.text(R.id.invoice_date), editor.dateFormat.format(now))
        assertTrue(editor.text(R.id.invoice_due).contains("2030"))

        // Deducted tax is chosen and the dialog is cancelled, so the choice must not stick.
        editor.tapRow(R.id.invoice_tax)
        dialog().findViewById<View>(R.id.deductedTax).performClick()
        dialog().cancel()
        ShadowLooper.idleMainLooper()
        editor.invoice2.invoiceItems = arrayListOf(InvoiceItem().apply { title = "A"; rate = 100.0; quantity = 1.0; taxable = 1 })
        editor.invoice2.taxRate = 10.0
        editor.refreshItems()
        // taxType 3 stays in force, so 10% on the taxable 100 is added, giving 110; had the
        // cancelled deducted mode been kept, the total would be 90.
        assertEquals(listOf(3, 110.0), listOf(editor.invoice2.taxType, editor.invoice2.invoiceTotal))

        // a signature removed saves the new invoice; saving it as a draft then writes over it
        editor.tap(R.id.dateSigned)
        // Result code 3 with no data is sent back from the signature screen; the test comment
        // above calls that a removed signature, and it saves the new invoice.
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, 3, null)
        editor.menu(R.id.action_save_as_draft)
        assertEquals(1, storedKeys("invoices").size)
        // Saving again writes over the same record and does not count the document twice.
        assertEquals(1L, ref.child("metadata/$uid/docsCreated").get().result.value)
        editor.menu(R.id.action_delete)
        confirm()
        assertEquals(0, storedKeys("invoices").size)
    }
}
