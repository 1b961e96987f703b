/*
 * Robolectric tests that build an adapter's row the way a RecyclerView would, then check the texts
 * it shows and that taps, long taps and row buttons reach the callbacks the adapter was given.
 * Every callback appends to one shared list. A single assertion at the end of a test therefore
 * checks both which callbacks fired and the order they fired in.
 */
package app.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.invoice.CatalogItem
import app.invoice.InvoiceClient
import app.invoice.InvoiceSummary
import app.invoice.util.CurrencyFormats
import com.velvilia.smartinvoice.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * A bare parent is enough to inflate rows; nothing is attached to a RecyclerView, so nothing
     * lays out or recycles them.
     */
    private val parent = FrameLayout(RuntimeEnvironment.getApplication())
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val calls = ArrayList<Any?>()

    /** A row of the adapter, made and bound as a RecyclerView makes and binds it. */
    @Suppress("UNCHECKED_CAST")
    private fun row(adapter: RecyclerView.Adapter<*>): View {
        // The unchecked cast lets createViewHolder and bindViewHolder take a plain ViewHolder;
        // view type 0 and position 0 always give the first row.
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return a.createViewHolder(parent, 0).also { a.bindViewHolder(it, 0) }.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun clientRowsShowTheClientAndHandOnTaps() {
        val client = InvoiceClient().apply { fullName = "Ada Lovelace"; phone = "555 0100"; clientKey = "c1" }
        // The callbacks take the tapped client, a long tap, and the phone number for dial and for
        // SMS. The order of the taps below sets the order of the entries in calls.
        val list = row(ClientAdapter(mutableListOf(client), { calls.add(it) }, { calls.add("long") }, { calls.add("dial $it") }, { calls.add("sms $it") }))
        assertEquals("Ada Lovelace", list.text(R.id.item_clientName))
        list.performClick()
        list.performLongClick()
        list.findViewById<View>(R.id.item_dialButton).performClick()
        list.findViewById<View>(R.id.item_smsButton).performClick()

        // In the picker variant the checkmark tap is what hands on the client.
        val picker = row(ClientsAdapter(listOf(client)) { calls.add(it) })
        assertEquals("Ada Lovelace", picker.text(R.id.client_name))
        picker.findViewById<View>(R.id.client_checkmark).performClick()
        assertEquals(listOf(client, "long", "dial 555 0100", "sms 555 0100", client), calls)
    }

    @Test
    fun catalogRowsShowTheItemAndHandOnTaps() {
        val item = CatalogItem().apply { title = "Widget"; description = "Blue"; rate = 12.5; itemKey = "i1" }
        val product = row(ProductAdapter(listOf(item), { calls.add(it) }, { calls.add("long") }))
        assertEquals(listOf("Widget", "Blue", CurrencyFormats.formatCurrency(12.5)),
            listOf(product.text(R.id.item_txtName), product.text(R.id.item_txtDescription), product.text(R.id.item_txtCost)))
        product.performClick()
        product.performLongClick()

        // lateinit lets the callback refer to the adapter it is passed to, so it can set the
        // selection the way a screen would.
        lateinit var selectable: SelectableItemsAdapter
        selectable = SelectableItemsAdapter(arrayListOf(item)) { calls.add(it); selectable.setSelectedItems(arrayListOf(it)) }
        val pick = row(selectable)
        val check = pick.findViewById<ImageView>(R.id.checkmark)
        // createdFromResId tells which drawable the ImageView shows; before any tap the item is
        // unselected.
        assertEquals(R.drawable.ic_check_box_outline_blank, shadowOf(check.drawable).createdFromResId)
        pick.performClick()
        // the row's checkmark follows the selection the screen made in its callback
        assertEquals(R.drawable.ic_check_box, shadowOf(check.drawable).createdFromResId)
        assertEquals(listOf(item, "long", item), calls)
    }

    @Test
    fun summaryRowsShowTheDocumentStatusAndHandOnTaps() {
        // The due date of 1 ms after the epoch is long past, which makes this sent summary
        // overdue. 15,000,000,000 ms is about 174 days after the epoch, so the yyyy pattern shows
        // 1970.
        val sent = InvoiceSummary().apply { invoiceNumber = 42; invoiceStatus = 2; dateCreated = 15_000_000_000L; dateDue = 1; invoiceTotal = 99.0 }
        // This summary carries a client name and is bound at position 1 below.
        val paid = InvoiceSummary().apply { invoiceNumber = 7; invoiceStatus = 3; clientName = "Ada"; dateDue = 1 }
        // A year-only pattern keeps the date text the same on any test machine for a date this far
        // inside a year.
        val adapter = InvoiceSummaryAdapter(SimpleDateFormat("yyyy", Locale.US), mutableListOf(sent, paid),
            { s, _, _ -> calls.add(s) }, { calls.add("long") }, { calls.add("overdue ${it.invoiceNumber}") })
        // Binding the sent summary fires the overdue callback, so its entry is recorded before the
        // tap's.
        val row = row(adapter)
        // With no client name set, the row falls back to the text No client.
        assertEquals(listOf("No client", "Invoice #42", "1970", CurrencyFormats.formatCurrency(99.0), "Sent"),
            listOf(R.id.invoice_client_name, R.id.invoice_number, R.id.invoice_date, R.id.invoice_total, R.id.invoice_stamp).map { row.text(it) })
        // The tap callback's two further arguments are ignored; only the summary is recorded.
        row.performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(row.findViewById<View>(R.id.line).visibility, row.findViewById<View>(R.id.summary_progressbar).visibility))
        row.performLongClick()
        @Suppress("UNCHECKED_CAST")
        val second = (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).createViewHolder(parent, 0).also { adapter.bindViewHolder(it, 1) }.itemView
        assertEquals(listOf("Ada", "Paid"), listOf(second.text(R.id.invoice_client_name), second.text(R.id.invoice_stamp)))
        // only the sent one past its due date is handed on to be marked overdue
        assertEquals(listOf("overdue 42", sent, "long"), calls)
    }
}
