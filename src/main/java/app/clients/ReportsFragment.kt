/*
 * Shows how many of the signed-in user's invoices in a chosen year are overdue, draft, paid and
 * sent, and exports that year's invoices as a CSV file offered through a share chooser.
 * onViewCreated sets up labels, the toolbar, preferences, the date format and the year spinner,
 * then registers an auth listener. Each auth change rebuilds the spinner from the account's
 * registration year and refreshes the counts. Counts are cached in default SharedPreferences, per
 * year, with a five-minute freshness window. The report button passes subscription and offer
 * checks in generateReport, then exportReport writes the file and shareReport hands it out.
 */
package app.clients

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import app.invoice.Invoice
import app.invoice.store.EstimateStore
import app.invoice.util.CsvWriter
import app.invoice.util.DialogHelper
import app.invoice.util.InvoicePreferences
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Also serves as the year spinner's item listener, but only until the next populateYearSpinner
 * call installs its own anonymous listener again.
 */
class ReportsFragment : Fragment(), AdapterView.OnItemSelectedListener {
    /**
     * Maps a view id to the view found for it; findViewCached fills it lazily and onDestroyView
     * empties it, so a recreated view hierarchy is searched afresh.
     */
    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    companion object {
        fun newInstance(): ReportsFragment {
            return ReportsFragment()
        }

        // These keys are suffixes: counts are stored under the year followed by the key, so each
        // year keeps its own four counts.
        private val overdueCountKey = "com.velvilia.smartinvoice.overdueCount"
        private val draftsCountKey = "com.velvilia.smartinvoice.draftsCount"
        private val paidCountKey = "com.velvilia.smartinvoice.paidCount"
        private val sentCountKey = "com.velvilia.smartinvoice.sentCount"
    }

    /**
     * With no signed-in user it only hides the progress bar. Otherwise it fetches the selected
     * year's invoices and writes report-<year>.csv to app-private storage, replacing any earlier
     * file of that name. It then shares the file, or hides progress and shows a toast on failure.
     */
    private fun exportReport() {
        val user = FirebaseAuth.getInstance().currentUser ?: return hideProgress()
        val id = user.uid
        val estimateStore = EstimateStore(id)
        estimateStore.fetchInvoicesForYear(year = selectedYearOf(),
            onSuccess = { invoices ->
                requireContext().openFileOutput("report-${selectedYearOf()}.csv", Context.MODE_PRIVATE)
                    .use { fileOutputStream ->
                    val writer = fileOutputStream.writer()
                    // The header columns must stay in the same order as the row fields below;
                    // fields are comma-separated and quoted with double quotes.
                    CsvWriter.encoder.writeRow(
                        writer, listOf(
                            "Invoice #",
                            "Date",
                            "Due",
                            "Client",
                            "Client Email",
                            "Tax",
                            "Subtotal",
                            "Total",
                            "Taxable",
                            "Paid",
                            "Paid Date",
                            "Balance Due",
                        ), ',', '"'
                    )
                    // A dateDue or datePaid of 0 is treated as unset and written as an empty cell;
                    // other dates use the pattern from the user's settings.
                    invoices.forEach { invoice ->
                        CsvWriter.encoder.writeRow(writer, listOf(
                            invoice.invoiceNumber,
                            dateFormat.format(invoice.dateCreated),
                            if(invoice.dateDue == 0L) "" else dateFormat.format(invoice.dateDue),
                            invoice.invoiceClient.fullName,
                            invoice.invoiceClient.email,
                            invoice.invoiceTaxAmount.toString(),
                            invoice.invoiceSubtotal.toString(),
                            invoice.invoiceTotal.toString(),
                            taxableAmount(invoice).toString(),
                            invoice.invoiceAmountPaid.toString(),
                            if(invoice.datePaid == 0L) "" else dateFormat.format(invoice.datePaid),
                            invoice.balanceDue.toString(),
                        ), ',', '"')
                    }
                    // The writer is flushed and closed inside use, so the file is complete before
                    // shareReport checks that it exists and sends it.
                    writer.flush()
                    writer.close()
                    hideProgress()
                    shareReport()
                }
            },
            onFailure = {
                if(activity == null) {
                    // This returns from the failure callback only; with no activity the fragment
                    // is detached, so there is no progress bar or context to update.
                    return@fetchInvoicesForYear
                }
                hideProgress()
                context?.let {
                    DialogHelper.showToast(
                        it,
                        "Failed to generate a report. Contact support@vendor.example",
                    )
                }
            }
        )
    }

    /** The amount the tax was reckoned on, by the invoice's tax type as the editor's totals do. */
    private fun taxableAmount(invoice: Invoice): Double = when (invoice.taxType) {
        // With no tax type nothing counts as taxable, so the cell is 0.0.
        Invoice.INVOICE_TAX_TYPE_NONE -> 0.0
        // Only taxable items count, each as quantity times rate; items (2 × 10, taxable) and (1 ×
        // 5, not taxable) give 20.0. A null item list gives 0.0.
        Invoice.INVOICE_TAX_TYPE_PERITEM -> invoice.invoiceItems.orEmpty().filter { it.isTaxable }.sumOf { it.quantity * it.rate }
        else -> invoice.invoiceSubtotal - invoice.invoiceDiscountAmount
    }

    /**
     * The subscription check comes first and the redeem offer second; progress is shown only when
     * the export actually starts, and every exit path of exportReport hides it.
     */
    private fun generateReport() {
        if(mainMenu.isSubscriptionRequired()) {
            mainMenu.showUpgradeDialog()
        } else if(mainMenu.hasRedeemOffer()) {
            mainMenu.showRedeemOfferDialog()
        } else {
            showProgress()
            exportReport()
        }
    }
    /**
     * Set in onViewCreated; refreshCounts reads the cache timestamps and cached counts from it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * It acts only while the fragment has a view; it is added in onViewCreated and removed in
     * onDestroyView. Firebase also calls it once when it is added.
     */
    private val authListener = FirebaseAuth.AuthStateListener { auth -> view?.let { observeAuthState(it, auth) } }

    /**
     * The cast fails if the fragment is detached or hosted by any activity other than MainMenu.
     */
    private val mainMenu: MainMenu
        get() {
            return activity as MainMenu
        }

    /**
     * Parses the spinner's selected Int item back from its text, so the spinner must already have
     * an adapter and a selection.
     */
    private fun selectedYearOf(): Int {
        val yearsSpinner = findViewCached(R.id.reports_display_spinner) as AppCompatSpinner
        val spinnerValue = yearsSpinner.selectedItem.toString()
        return spinnerValue.toInt()
    }

    @SuppressLint("SetTextI18n")
    private fun populateYearSpinner(registrationYear: Int = 2016): Context? {
        val context = context ?: return null
        val yearsSpinner = findViewCached(R.id.reports_display_spinner) as AppCompatSpinner
        val year: Calendar = Calendar.getInstance()
        val currentYear: Int = year.get(Calendar.YEAR)
        val yearRange = currentYear - registrationYear
        val values: Array<Int> = (0..yearRange).map { offset -> registrationYear+offset }.sorted().toTypedArray()
        val adapter: ArrayAdapter<Int> =
            ArrayAdapter<Int>(
                context,
                // spinner item layout
                R.layout.spinner_item_year,
                values.toList())
        adapter.setDropDownViewResource(androidx.appcompat.R.layout.support_simple_spinner_dropdown_item)
        yearsSpinner.adapter = adapter
        // Picking a year refreshes that year's counts without forcing, so the five-minute cache
        // applies, and then updates the status text.
        yearsSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val userId = FirebaseAuth.getInstance().currentUser?.uid
                    if (userId != null) {
                        refreshCounts(userId, selectedYearOf(), false)
                    }
                    updateStatusText()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            }
        // Updates the heading for whatever the new adapter selected right away, without waiting
        // for a selection callback.
        updateStatusText()
        return context
    }

    /**
     * Built in onViewCreated from the pattern in InvoicePreferences; exportReport formats every
     * report date with it.
     */
    private lateinit var dateFormat: SimpleDateFormat

    private lateinit var mSettings: InvoicePreferences
    /**
     * Only the report button is wired here; everything else waits for onViewCreated, because
     * findViewCached searches this.view, which is set only after this method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_reports, container, false)
        view.findViewById<Button>(R.id.reports_button).setOnClickListener { v -> onReportsButtonClicked(
            v)
        }
        return view
    }

    /**
     * Clearing the cache and removing the listener keep later auth callbacks from touching views
     * of the destroyed hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
    }

    /**
     * Unlike the spinner's own anonymous listener, this one only updates the heading and does not
     * reload counts.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        (findViewCached(R.id.text_invoice_status) as AppCompatTextView).text =
            String.format(getString(R.string.invoice_status), selectedYearOf())
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {

    }

    /**
     * Each status row holds a name view and a quantity view; this fills the names, and
     * refreshCounts and loadRegistrationYear fill the quantities.
     */
    private fun setLabels() {
        //Fixed Items
        findViewCached(R.id.overdue)!!.findViewById<AppCompatTextView>(R.id.name).text = getString(R.string.menu_overdue)
        findViewCached(R.id.sent)!!.findViewById<AppCompatTextView>(R.id.name).text = getString(R.string.menu_sent)
        findViewCached(R.id.drafts)!!.findViewById<AppCompatTextView>(R.id.name).text = getString(R.string.menu_draft)
        findViewCached(R.id.paid)!!.findViewById<AppCompatTextView>(R.id.name).text = getString(R.string.menu_paid)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLabels()
        (findViewCached(R.id.reports_toolbar) as? Toolbar)?.title = getString(R.string.report_title)
        (activity as AppCompatActivity?)?.setSupportActionBar(
            findViewCached(
                R.id.reports_toolbar
            ) as? Toolbar
        )

        // The preferences and the date format are set up before the spinner is filled and the auth
        // listener is added, because the callbacks of both read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        mSettings = InvoicePreferences(requireContext())
        dateFormat = SimpleDateFormat(mSettings.dateFormat)
        populateYearSpinner()
        (findViewCached(R.id.reports_display_spinner) as AppCompatSpinner).onItemSelectedListener = this
        // Added last, so its first callback finds the spinner already filled with the default year
        // range.
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
        (findViewCached(R.id.refresh_tv) as AppCompatImageView?)?.setOnClickListener { v ->
            onRefreshClicked(v)
        }
    }

    /**
     * Fills the invoice_status format string with the selected year.
     */
    private fun updateStatusText() {
        (findViewCached(R.id.text_invoice_status) as AppCompatTextView).text =
            String.format(getString(R.string.invoice_status), selectedYearOf())
    }

    private fun onReportsButtonClicked(view: View) {
        generateReport()
    }

    /**
     * Looks for the same private file name that exportReport writes. The authority must match a
     * FileProvider declared for the app, and the file goes out as a text/csv EXTRA_STREAM through
     * a chooser.
     */
    private fun shareReport() {
        val reportFile = File(requireContext().filesDir.absolutePath, "report-${selectedYearOf()}.csv")
        if(reportFile.exists()) {
            val fileUri = FileProvider.getUriForFile(
                requireContext(),
                "com.velvilia.smartinvoice.providers.GenericFileProvider",
                reportFile
            )

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/csv"
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share your invoice report");
            val chooser =
                Intent.createChooser(intent, "Share your invoice report");
            requireContext().startActivity(chooser);
        } else {
            context?.let { DialogHelper.showToast(it, "Failed to share report. Contact support@vendor.example") }
        }
    }

    private fun observeAuthState(view: View, auth: FirebaseAuth) {
        // Runs in the view's lifecycle scope, so it ends with the view. The counts are loaded for
        // the year selected now, because loadRegistrationYear rebuilds the spinner only when its
        // metadata callback arrives.
        view.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            loadRegistrationYear(auth)
            // A signed-out user gets zeroed counts from loadRegistrationYear and no reload.
            val user = auth.uid ?: return@launch
            refreshCounts(user, selectedYearOf(), false)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshCounts(id: String, year: Int, force: Boolean) {
        val editor = prefs.edit()
        val refreshTime = prefs.getLong("reportRefresh$year", 0)
        if(System.currentTimeMillis() - refreshTime > TimeUnit.MINUTES.toMillis(5) || refreshTime == 0L) {
            // status codes: 1 draft, 2 sent, 3 paid, 4 overdue
            loadCountInto(id, year, editor, 4, overdueCountKey, (findViewCached(R.id.overdue)!!.findViewById<AppCompatTextView>(R.id.quantity)))
            loadCountInto(id, year, editor, 1, draftsCountKey, (findViewCached(R.id.drafts)!!.findViewById<AppCompatTextView>(R.id.quantity)))
            loadCountInto(id, year, editor, 3, paidCountKey, (findViewCached(R.id.paid)!!.findViewById<AppCompatTextView>(R.id.quantity)))
            loadCountInto(id, year, editor, 2, sentCountKey, (findViewCached(R.id.sent)!!.findViewById<AppCompatTextView>(R.id.quantity)))
            // The timestamp is saved at once, before the asynchronous counts arrive, so calls
            // within the next five minutes show the cache.
            editor.putLong("reportRefresh$year", System.currentTimeMillis()).apply()
            return
        }
        (findViewCached(R.id.overdue)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = prefs.getLong("$year$overdueCountKey", 0).toString()
        (findViewCached(R.id.drafts)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = prefs.getLong("$year$draftsCountKey", 0).toString()
        (findViewCached(R.id.paid)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = prefs.getLong("$year$paidCountKey", 0).toString()
        (findViewCached(R.id.sent)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = prefs.getLong("$year$sentCountKey", 0).toString()

        if(force) {
            Toast.makeText(requireContext(), "Please wait 5 minutes before refreshing data", Toast.LENGTH_SHORT)
                .show()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadCountInto(
        id: String,
        year: Int,
        editor: SharedPreferences.Editor,
        invoiceStatus: Int,
        key: String,
        textView: TextView,
    ) {
        // The count query runs on the IO dispatcher; the text view and the preferences are updated
        // back on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val count = EstimateStore(id).countSummariesForYear(invoiceStatus, year)
            withContext(Dispatchers.Main) {
                textView.text = count.toString()
                editor.putLong("$year$key", count).apply()
            }
        }
    }

    /**
     * Refresh checks only the subscription, not the redeem offer, and then needs a signed-in user;
     * it passes force as true, so a refresh inside the five-minute window shows the wait toast.
     */
    private fun onRefreshClicked(view: View) {
        if(mainMenu.isSubscriptionRequired()) {
            mainMenu.showUpgradeDialog()
            return
        }
        val user = FirebaseAuth.getInstance().currentUser
        val id = user?.uid ?: return
        DialogHelper.showToast(requireContext(), "Refreshing reports data...")
        refreshCounts(id, selectedYearOf(), true)
    }

    /**
     * With no user it shows zero for all four counts. Otherwise it fetches account metadata and
     * rebuilds the spinner starting from the registration year.
     */
    private fun loadRegistrationYear(auth: FirebaseAuth) {
        if (auth.currentUser == null) {
            (findViewCached(R.id.overdue)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = "0"
            (findViewCached(R.id.sent)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = "0"
            (findViewCached(R.id.paid)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = "0"
            (findViewCached(R.id.drafts)!!.findViewById<AppCompatTextView>(R.id.quantity)).text = "0"
            return
        }
        // The non-null assertion is covered by the early return above.
        val id = auth.currentUser!!.uid
        val estimateStore = EstimateStore(id)
        estimateStore.fetchMetadata { metaData ->
            val year = Calendar.getInstance()
            year.time = Date(metaData.registrationDate)
            populateYearSpinner(year[Calendar.YEAR])
        }
    }

    /**
     * The cast assumes the view exists; the export callback hides the bar again when it completes.
     */
    fun showProgress() {
        (findViewCached(R.id.indeterminateBar) as ProgressBar).visibility = View.VISIBLE
    }

    fun hideProgress() {
        (findViewCached(R.id.indeterminateBar) as ProgressBar).visibility = View.GONE
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Only hits are cached; a miss, from an absent view or id, returns null and is searched for
     * again on the next call.
     */
    fun findViewCached(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = this.view?.findViewById(id)
            if (cached != null) {
                viewCache[id] = cached
            }
        }
        return cached
    }

}
