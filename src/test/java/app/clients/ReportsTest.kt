/*
 * Checks the Reports tab: per-year status counts, how long they are kept before a refresh reloads
 * them, and the CSV export of a year's invoices. It also checks what a free account past its limit
 * gets instead. reports seeds an account registered in 2022 with a document count, stores each
 * document with its summary, launches the app and opens the Reports tab. Because counts load on
 * another thread, settle alternates short sleeps with runs of the main looper after each step.
 * Assertions read the count views, the shared preferences that keep counts and refresh times, the
 * written file and the started share intent.
 */
package app.clients

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.invoice.AccountInfo
import app.invoice.Invoice
import app.invoice.InvoiceClient
import app.invoice.InvoiceItem
import app.invoice.InvoiceSummary
import app.invoice.fragments.UpgradeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.velvilia.smartinvoice.AppStart
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** The Reports tab: status counts for a year and the year's invoices as a CSV file. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val year = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Midnight on the first of January in the default time zone, so a document at startOfYear - 1
     * falls in the previous year.
     */
    private val startOfYear = Calendar.getInstance().apply { clear(); set(year, Calendar.JANUARY, 1) }.timeInMillis
    private val now = System.currentTimeMillis()

    private fun doc(key: String, status: Int, created: Long) = Invoice().apply {
        invoiceKey = key; invoiceNumber = key; invoiceStatus = status; dateCreated = created; docType = 1
        // The client name holds double quotes, which the CSV export must double.
        invoiceClient = InvoiceClient().apply { fullName = "Ann \"Annie\" Lee"; email = "ann@client.example" }
    }

    /** A signed-in free account registered in 2022 that has made [made] documents, on its Reports tab. */
    private fun reports(made: Int, vararg docs: Invoice): MainMenu {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@shop.example", "secret1")
        // A June 2022 registration makes the year spinner run from 2022 to the current year.
        val registered = Calendar.getInstance().apply { set(2022, Calendar.JUNE, 1) }.timeInMillis
        FirebaseDatabase.getInstance().reference.child("metadata/${FirebaseAuth.getInstance().uid}")
            .setValue(AccountInfo().apply { sku = ""; invoiceLimit = 3; docsCreated = made; registrationDate = registered })
        docs.forEach { save(it) }
        val menu = AppStart.launch() as MainMenu
        // Page 3 of the main pager is Reports.
        menu.findViewById<ViewPager>(R.id.viewpager_main).currentItem = 3
        settle()
        return menu
    }

    private fun save(doc: Invoice) {
        val user = FirebaseDatabase.getInstance().reference.child("users/${FirebaseAuth.getInstance().uid}")
        user.child("invoices/${doc.invoiceKey}").setValue(doc)
        user.child("invoice_summaries/${doc.invoiceKey}").setValue(InvoiceSummary(doc))
    }

    /** Counts load off the main thread and come back on it. */
    private fun settle() = repeat(20) { Thread.sleep(25); ShadowLooper.idleMainLooper() }

    private fun choose(menu: MainMenu, chosen: Int) {
        val years = menu.findViewById<AppCompatSpinner>(R.id.reports_display_spinner)
        // Selects by the year's value, not its position; first throws if that year is not offered.
        years.setSelection((0 until years.count).first { years.getItemAtPosition(it) == chosen })
        settle()
    }

    /**
     * The counts come back in this order: overdue, drafts, paid, sent.
     */
    private fun counts(menu: MainMenu) = listOf(R.id.overdue, R.id.drafts, R.id.paid, R.id.sent)
        .map { menu.findViewById<View>(it).findViewById<TextView>(R.id.quantity).text.toString().toInt() }

    private fun click(menu: MainMenu, id: Int) {
        menu.findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun countsPerYearAreKeptAndReloadedOnlyAfterFiveMinutes() {
        // This year has one draft, status 2 at startOfYear and now, two at 3 and one at 4; doc 7,
        // at status 2, is last year's. The counts 1, 1, 2, 2 and last year's 0, 0, 0, 1 show 4
        // counted as overdue, 3 as paid and 2 as sent.
        val menu = reports(1, doc("1", Invoice.INVOICE_STATUS_DRAFT, now), doc("2", 2, startOfYear), doc("3", 2, now),
            doc("4", 3, now), doc("5", 3, now), doc("6", 4, now), doc("7", 2, startOfYear - 1))
        val years = menu.findViewById<AppCompatSpinner>(R.id.reports_display_spinner)
        assertEquals((2022..year).toList(), (0 until years.count).map { years.getItemAtPosition(it) })

        choose(menu, year)
        assertEquals("Invoice status in $year", menu.findViewById<TextView>(R.id.text_invoice_status).text.toString())
        assertEquals(listOf(1, 1, 2, 2), counts(menu)) // overdue, drafts, paid, sent
        choose(menu, year - 1)
        assertEquals(listOf(0, 0, 0, 1), counts(menu))

        // within five minutes a visit and a refresh show the kept counts
        save(doc("8", 3, now))
        choose(menu, year)
        click(menu, R.id.refresh_tv)
        assertEquals("Please wait 5 minutes before refreshing data", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 1, 2, 2), counts(menu))

        val prefs = PreferenceManager.getDefaultSharedPreferences(menu)
        // Back-dating the year's last refresh to six minutes ago lets the next refresh reload, so
        // paid becomes 3 and that count is kept under the year's key.
        prefs.edit().putLong("reportRefresh$year", now - 6 * 60_000).commit()
        click(menu, R.id.refresh_tv)
        assertEquals(listOf(1, 1, 3, 2), counts(menu))
        assertEquals(3L, prefs.getLong("${year}com.velvilia.smartinvoice.paidCount", 0))
    }

    @Test
    fun exportWritesTheYearsSentPaidAndOverdueInvoicesAndOffersTheFile() {
        // Taxed per item, only Nails, flagged 1, is taxable, so the Taxable column reads 20.0.
        val perItem = doc("2", 2, startOfYear).apply {
            taxType = Invoice.INVOICE_TAX_TYPE_PERITEM; invoiceSubtotal = 30.0; invoiceTaxAmount = 2.0; invoiceTotal = 32.0; balanceDue = 32.0
            invoiceItems = listOf(InvoiceItem("Nails", null, 20.0, 1), InvoiceItem("Labour", null, 10.0, 0))
        }
        // Taxed on the total, a subtotal of 100 less a discount of 20 gives a taxable 80.0, with
        // total and paid both 88.0.
        val onTotal = doc("3", 3, now).apply {
            taxType = Invoice.INVOICE_TAX_TYPE_TOTAL; invoiceSubtotal = 100.0; invoiceDiscountAmount = 20.0; invoiceTaxAmount = 8.0
            invoiceTotal = 88.0; invoiceAmountPaid = 88.0
        }
        val menu = reports(1, doc("1", Invoice.INVOICE_STATUS_DRAFT, now), perItem, onTotal, doc("4", 2, startOfYear - 1))
        // FileProvider keeps the roots it found in a static map, which outlives the files dir of an earlier test
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        choose(menu, year)
        click(menu, R.id.reports_button)

        // The export starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the file.
        val send = shadowOf(menu).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/csv", send.action to send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.velvilia.smartinvoice.providers.GenericFileProvider" to "report-$year.csv", uri.authority to uri.lastPathSegment)
        // The file sits in the app's files dir, under the name the shared URI ends with.
        val rows = File(menu.filesDir, "report-$year.csv").readLines()
        // Every field is quoted, empty Due and Paid Date come out as empty quotes, and the quotes
        // inside the client name are doubled.
        assertEquals(listOf(
            "\"Invoice #\",\"Date\",\"Due\",\"Client\",\"Client Email\",\"Tax\",\"Subtotal\",\"Total\",\"Taxable\",\"Paid\",\"Paid Date\",\"Balance Due\"",
            "\"2\",\"Jan 1, $year\",\"\",\"Ann \"\"Annie\"\" Lee\",\"ann@client.example\",\"2.0\",\"30.0\",\"32.0\",\"20.0\",\"0.0\",\"\",\"32.0\""),
            rows.take(2))
        // the draft and last year's invoice are left out; taxed on the total, the taxable amount is after the discount
        assertEquals(3, rows.size)
        assertTrue(rows[2], rows[2].contains(",\"88.0\",\"80.0\",\"88.0\","))
        // a later change of the year's invoices, such as a payment, starts no second export
        save(perItem.apply { invoiceAmountPaid = 10.0 })
        settle()
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun onceTheFreeDocumentsAreUsedRefreshAndExportOfferTheUpgrade() {
        // Four documents made against a limit of three.
        val menu = reports(4, doc("1", 2, now))
        choose(menu, year)
        click(menu, R.id.refresh_tv)
        // Refresh shows the upgrade screen in the main container, and no wait toast.
        assertTrue(menu.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is UpgradeFragment)
        assertNull(ShadowToast.getTextOfLatestToast())

        click(menu, R.id.reports_button)
        // Export then starts nothing and writes no file.
        assertNull(shadowOf(menu).nextStartedActivity)
        assertTrue(!File(menu.filesDir, "report-$year.csv").exists())
    }
}
