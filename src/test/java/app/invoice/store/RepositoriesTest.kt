/*
 * Checks the paged repositories for clients, catalog items and invoice summaries. Each test seeds
 * records, loads pages into a bare adapter, and records each page's size in pageSizes and the
 * running row count in totals. Pages hold 15 rows, newest first by updated, and a second load
 * appends only the older rows. Updates must show up in search, and removals must lower the stored
 * count without loading a page again. For summaries, a status filter replaces the whole list.
 */
package app.invoice.store

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapter.InvoiceSummaryAdapter
import app.adapter.ItemsAdapterBase
import app.adapter.ListAdapterBase
import app.invoice.CatalogItem
import app.invoice.InvoiceClient
import app.invoice.InvoiceSummary
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * An adapter over a plain list whose views are never made; only the list it fills is read.
     */
    private class Rows(val rows: MutableList<Any?> = ArrayList()) : ListAdapterBase<Any?>(rows) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = throw UnsupportedOperationException()
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = rows.size
    }

    /**
     * Hands its list to ItemsAdapterBase through getItems.
     */
    private class ClientRows(val rows: MutableList<Any?> = ArrayList()) : ItemsAdapterBase() {
        override fun getItems(): MutableList<Any?> = rows
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = throw UnsupportedOperationException()
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = rows.size
    }

    /**
     * Filled by the repositories' callbacks; JUnit makes a fresh test instance for each test, so
     * they start empty.
     */
    private val pageSizes = ArrayList<Any?>()
    private val totals = ArrayList<Any?>()
    private var found: List<*> = emptyList<Any>()

    /**
     * How many children are stored under the path.
     */
    private fun stored(path: String) = FirebaseDatabase.getInstance().reference.child(path).get().result.childrenCount

    @Test
    fun clientsArePagedNewestFirstAddedUpdatedSearchedAndRemoved() {
        val seed = ClientRepository("u1", ClientRows(), { _: Any? -> })
        // updated runs from 1 to 17, so Client 17 is the newest.
        for (i in 1..17) {
            seed.addClient(InvoiceClient().apply { fullName = "Client $i"; searchTerm = "client $i"; updated = i.toLong() }, {}, { fail() })
        }
        ShadowLooper.idleMainLooper()
        val list = ClientRows()
        val clients = ClientRepository("u1", list, { n: Any? -> totals.add(n) })
        // The first call brings 15 clients, from 17 down to 3.
        clients.observeClients({}, { n: Any? -> pageSizes.add(n) }, { fail() })
        ShadowLooper.idleMainLooper()
        // The second call brings the remaining 2, clients 2 and 1.
        clients.observeClients({}, { n: Any? -> pageSizes.add(n) }, { fail() })
        ShadowLooper.idleMainLooper()
        // two pages, the second holding only the older clients, none twice
        assertEquals(listOf(15, 2), pageSizes)
        // Running row counts after each page: 15, then 15 + 2.
        assertEquals(listOf(15, 17), totals)
        assertEquals((17 downTo 1).map { "Client $it" }, list.rows.map { (it as InvoiceClient).fullName })

        val first = list.rows[0] as InvoiceClient
        first.fullName = "Renamed"
        first.searchTerm = "renamed"
        clients.updateClient(first, {}, { fail() })
        // An upper-case query finds the lower-case searchTerm "renamed".
        clients.search("REN", { r: Any? -> found = r as List<*> }, { fail() })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(first.clientKey), found.map { (it as InvoiceClient).clientKey })
        assertEquals("Renamed", (found[0] as InvoiceClient).fullName)

        clients.removeClient(first, {}, { fail() })
        ShadowLooper.idleMainLooper()
        // 17 clients, one removed.
        assertEquals(16L, stored("users/u1/clients"))
        // changes after a page came in load no page again
        assertEquals(listOf(15, 2), pageSizes)
    }

    @Test
    fun catalogItemsArePagedSearchedUpdatedAndDeleted() {
        val seed = ItemRepository("u1", Rows(), { _: Any? -> })
        for (i in 1..16) {
            seed.addItem(CatalogItem().apply { title = "Item $i"; searchTerm = "item $i"; updated = i.toLong() }, {}, { fail() })
        }
        ShadowLooper.idleMainLooper()
        val list = Rows()
        val items = ItemRepository("u1", list, { n: Any? -> totals.add(n) })
        items.loadItems({}, { n: Any? -> pageSizes.add(n) }, { fail() })
        ShadowLooper.idleMainLooper()
        items.loadItems({}, { n: Any? -> pageSizes.add(n) }, { fail() })
        ShadowLooper.idleMainLooper()
        // 16 items make one full page of 15 and then 1.
        assertEquals(listOf(15, 1), pageSizes)
        assertEquals(listOf(15, 16), totals)
        assertEquals("Item 16", (list.rows[0] as CatalogItem).title)
        assertEquals("Item 1", (list.rows[15] as CatalogItem).title)

        val item = list.rows[3] as CatalogItem
        item.title = "Widget"
        item.searchTerm = "widget"
        items.updateItem(item, {}, { fail() })
        // "wid" matches the start of "widget".
        items.search("wid", { r: Any? -> found = r as List<*> }, { fail() })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Widget"), found.map { (it as CatalogItem).title })

        items.deleteItem(item, {}, { fail() })
        ShadowLooper.idleMainLooper()
        // 16 items, one deleted.
        assertEquals(15L, stored("users/u1/items"))
        assertEquals(listOf(15, 1), pageSizes)
    }

    @Test
    fun aStatusFilterReplacesTheListWithThatStatusOnlyFromItsOwnDocuments() {
        val now = System.currentTimeMillis()
        // Four summaries k0 to k3: k0 has status 1, k1 and k2 have status 2 under
        // invoice_summaries, and k3 has status 2 under estimate_summaries.
        listOf("invoice_summaries" to 1, "invoice_summaries" to 2, "invoice_summaries" to 2, "estimate_summaries" to 2).forEachIndexed { i, (path, status) ->
            FirebaseDatabase.getInstance().reference.child("users/u1/$path/k$i").setValue(InvoiceSummary().apply {
                // dateCreated grows with i, so k2 is newer than k1; statusDateCreated is the
                // status, an underscore, then that time.
                invoiceKey = "k$i"; invoiceStatus = status; dateCreated = now - 1000 + i; statusDateCreated = "${status}_$dateCreated"
            })
        }
        val list = ArrayList<InvoiceSummary>()
        val invoices = InvoiceSummaryRepository("u1", InvoiceSummaryAdapter(SimpleDateFormat(), list, { _, _, _ -> }, {}, {}), { n: Any? -> totals.add(n) }, false)
        invoices.loadNewInvoices({}, { n: Any? -> pageSizes.add(n) }, { fail() })
        // Loads the three invoice summaries; k3 sits under estimate_summaries and is not among
        // them.
        ShadowLooper.idleMainLooper()
        invoices.loadInvoicesByStatus(2, {}, { n: Any? -> pageSizes.add(n) }, { fail() })
        ShadowLooper.idleMainLooper()
        // Only the status-2 invoices remain, newest first; k3 is left out although it has status
        // 2.
        assertEquals(listOf("k2", "k1"), list.map { it.invoiceKey })
        invoices.loadInvoicesByStatus(3, {}, { n: Any? -> pageSizes.add(n) }, { fail() })
        ShadowLooper.idleMainLooper()
        // No document has status 3, so that page is empty and the list is emptied too.
        assertEquals(listOf(3, 2, 0), pageSizes)
        assertEquals(listOf(3, 2, 0), totals)
        assertEquals(emptyList<InvoiceSummary>(), list)
    }
}
