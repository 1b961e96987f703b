/*
 * Shows the signed-in user's estimate summaries in a RecyclerView, paging them in from
 * InvoiceSummaryRepository as the list scrolls. A Firebase auth listener builds the repository and
 * EstimateStore for the current user and starts the first load, so the adapter must exist before
 * that listener is registered. A filter dialog switches between status queries and the unfiltered
 * paged list, with paging blocked or unblocked around each load. Deleting, opening and creating
 * estimates go through dialogs, EstimateStore and child activities started with request code 4003.
 * Their results come back to onActivityResult, which refreshes the parent DashboardFragment.
 */
package app.clients

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.InvoiceSummaryAdapter
import app.billing.BillingRefreshListener
import app.billing.RefreshListener
import app.invoice.store.EstimateStore
import app.invoice.store.InvoiceSummaryRepository
import app.invoice.store.ItemSearch
import app.invoice.store.SignatureStorage
import app.invoice.util.DialogHelper
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.EstimateActivity
import com.velvilia.smartinvoice.activities.ExistingEstimateActivity
import com.velvilia.smartinvoice.activities.ExistingInvoiceActivity
import app.invoice.Invoice
import app.invoice.InvoiceSummary
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import dashboard.DashboardFragment
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A simple {@link Fragment} subclass.
 */
class EstimatesFragment: BaseFragment(),
        BillingRefreshListener, RefreshListener {

    /**
     * Backed by listOfInvoiceSummaries, so both see the same rows.
     */
    private lateinit var invoiceSummariesAdapter: InvoiceSummaryAdapter
    private lateinit var listOfInvoiceSummaries: MutableList<InvoiceSummary>
    /**
     * Null until the auth listener sees a signed-in user; calls through it do nothing before then.
     */
    private var estimateLoader: InvoiceSummaryRepository? = null
    private var estimateStore: EstimateStore? = null
    private var changeTracker: SignatureStorage? = null

    /**
     * Firebase calls this on registration and on every sign-in change, and each call with a user
     * replaces the repository and store.
     */
    private val authStateListener = FirebaseAuth.AuthStateListener { auth ->
        val user = auth.currentUser
        if (user != null) {
            estimateLoader = InvoiceSummaryRepository(user.uid, invoiceSummariesAdapter, { total ->
                setViewVisible(view?.findViewById(R.id.estimates_empty_state), total == 0)
            }, true)

            estimateStore = EstimateStore(user.uid)

            loadEstimates()
        }
        // Runs for signed-out users too, and after a sign-in it reflects the list before the load
        // callbacks run.
        setViewVisible(view?.findViewById(R.id.estimates_empty_state), listOfInvoiceSummaries.size == 0)
    }



    /**
     * The adapter's delete action only opens a confirmation, and nothing is removed until the
     * positive button is pressed.
     */
    private fun createDeleteHandler(): (InvoiceSummary) -> Unit {
        return { summary -> showDeleteConfirm(summary) }
    }
    private fun showDeleteConfirm(invoiceSummary: InvoiceSummary) {
        // No dialog is shown when the fragment is detached.
        val ctx = context ?: return
        val builder = AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
        builder.setTitle(R.string.estimate_delete_title)
        builder.setMessage(R.string.estimate_delete_message)
        builder.setPositiveButton(R.string.dialog_button_delete) { dialog, which ->
            confirmDelete(invoiceSummary, dialog, which)
            }
        builder.setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Sends two deletes together: the repository delete updates the list on success, and the
     * EstimateStore delete removes the stored signature on success. Either failure shows the same
     * toast.
     */
    private fun confirmDelete(invoiceSummary: InvoiceSummary, dialog: DialogInterface, which: Int) {
        // Removes the row from both the adapter list and the repository's key set, then re-sorts
        // by InvoiceSummary's natural order before redrawing.
        val onSuccess: () -> Unit = {
            invoiceSummariesAdapter.summaries.remove(invoiceSummary)
            estimateLoader?.getInvoiceKeys()?.remove(invoiceSummary.invoiceKey)

            invoiceSummariesAdapter.summaries.sort()
            invoiceSummariesAdapter.notifyDataSetChanged()
            setViewVisible(view?.findViewById(R.id.estimates_empty_state), invoiceSummariesAdapter.summaries.size == 0)
        }

        val onFailure: () -> Unit = {
            if (context != null) {
                Toast.makeText(context, "Failed to delete item. Check connection.", Toast.LENGTH_LONG).show()
            }
        }
        estimateLoader?.deleteInvoice(invoiceSummary.invoiceKey, onSuccess, onFailure)
        estimateStore?.deleteInvoice(invoiceSummary.invoiceKey, {
            changeTracker?.deleteSignature(invoiceSummary.invoiceKey)
        }, onFailure)
    }

    /*
    This is listener for the add button.
     */
    private fun createAddEstimateHandler(): (View) -> Unit {
        // Subscription and redeem-offer checks run in that order, and either one stops creation.
        // Otherwise EstimateActivity starts with 4003, so its result reaches onActivityResult.
        return handler@ { view ->
            if (mainActivity.isSubscriptionRequired()) {
                mainActivity.showUpgradeDialog()
                return@handler
            }

            if (mainActivity.hasRedeemOffer()) {
                mainActivity.showRedeemOfferDialog()
                return@handler
            }

            val intent = Intent(mainActivity, EstimateActivity::class.java)
            startActivityForResult(intent, 4003)
        }
    }
    /*
        Show filter popup.
     */
    private fun showFilterDialog() {
        val ctx = context
        if (ctx == null) {
            return
        }
        // Inflated with no parent because the dialog hosts the view.
        val view = layoutInflater.inflate(R.layout.dialog_filter_estimates, null)
        val dialog = AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                .setView(view)
                .create()

        // All three options share one listener that branches on the clicked view's id.
        view.findViewById<LinearLayout>(R.id.filter_all).setOnClickListener(createFilterClickListener(dialog))
        view.findViewById<LinearLayout>(R.id.filter_open).setOnClickListener(createFilterClickListener(dialog))
        view.findViewById<LinearLayout>(R.id.filter_closed).setOnClickListener(createFilterClickListener(dialog))

        dialog.show()
    }

    /**
     * Shows progress on start. On success it blocks load-more and sets the empty state from the
     * total. On failure it unblocks load-more.
     */
    private fun loadByStatus(status: Int) {
        // Unlike loadEstimates, a successful status load always blocks paging, whatever the total.
        estimateLoader?.loadInvoicesByStatus(status, {
            view?.findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.VISIBLE
        }, { total ->
            setPagingBlocked(true)
            setViewVisible(view?.findViewById(R.id.estimates_empty_state), total == 0)
            view?.findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.GONE
        }, {
            setPagingBlocked(false)
            view?.findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.GONE
            if (context != null) {
                Toast.makeText(context, "Oops. Failed to load estimates.", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Requires the fragment to be attached to a MainMenu host.
     */
    private val mainActivity: MainMenu
        get() = activity as MainMenu

    private fun createFilterClickListener(dialog: AlertDialog): View.OnClickListener {
        return View.OnClickListener { view -> onFilterOptionClicked(dialog, view)
        }
    }

    /**
     * Open loads status 5 and Closed loads status 6, each recoloring the filter label. Any other
     * id, meaning the All option, resets and reloads the paged list. The dialog is dismissed in
     * every case.
     */
    private fun onFilterOptionClicked(dialog: AlertDialog, view: View) {
        when (view.id) {
            R.id.filter_open -> {
                loadByStatus(5)
                val ctx = context
                if (ctx != null) {
                    this.view?.findViewById<ImageView>(R.id.image_filterby)?.setColorFilter(ContextCompat.getColor(ctx, R.color.filter_blue))
                    this.view?.findViewById<TextView>(R.id.text_filterby)!!.text = getString(R.string.filter_by_open).uppercase(Locale.getDefault())
                }
            }
            R.id.filter_closed -> {
                loadByStatus(6)
                val ctx = context
                if (ctx != null) {
                    this.view?.findViewById<ImageView>(R.id.image_filterby)?.setColorFilter(ContextCompat.getColor(ctx, R.color.filter_red))
                    this.view?.findViewById<TextView>(R.id.text_filterby)!!.text = getString(R.string.filter_by_closed).uppercase(Locale.getDefault())
                }
            }
            else -> {
                // The list, key set and last-created marker are cleared before reloading, so the
                // reload starts from the newest estimates.
                resetFilter()
                loadEstimates()
            }
        }

        dialog.dismiss()
    }

    /**
     * The adapter passes the row's view and its progress bar. The full Invoice is fetched before
     * ExistingEstimateActivity starts, and the row is restored on success only while a context
     * exists.
     */
    private fun createOpenHandler(): (InvoiceSummary, View, ProgressBar) -> Unit {
        return { summary, lineView, progressBar ->
            estimateStore?.fetchInvoice(summary.invoiceKey, { invoice ->
                    val ctx = context
                if (ctx != null) {
                    val intent = Intent(context, ExistingEstimateActivity::class.java)
                    intent.putExtra(getString(R.string.key_invoice_model), invoice)
                    startActivityForResult(intent, 4003)
                    lineView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            }, {
                // On failure the row is always restored, while the message needs an attached
                // activity and context.
                lineView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                val act = activity
                if (act != null) {
                    val ctxDialog = context
                    if (ctxDialog != null) {
                        DialogHelper.showMessage(ctxDialog, getString(R.string.toast_estimatecantopen))
                    }
                }
            })
        }
    }

    /**
     * Example: a total of 12 keeps paging blocked, 15 or more unblocks it, and 0 also shows the
     * empty state.
     */
    private fun loadEstimates() {
        // Blocked before the request; the callbacks then set the final state.
        setPagingBlocked(true)
        // Takes three callbacks: start, success with the loaded total, and failure.
        estimateLoader?.loadNewInvoices({
            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.VISIBLE
        }, { total: Int ->
            setPagingBlocked(total < 15)
            setViewVisible(view?.findViewById(R.id.estimates_empty_state), total == 0)

            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.GONE
        }, {
            setPagingBlocked(false)
            view?.findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.GONE
            if (context != null) {
                Toast.makeText(context, "Oops. Failed to load estimates.", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Hands the CloseStatusUpdater singleton to the adapter, which calls it when a row's status is
     * changed.
     */
    private fun closeStatusUpdater(): (InvoiceSummary) -> Task<*>? {
        return CloseStatusUpdater
    }

    private fun invokeClick(listener: (View) -> Unit, view: View) {
        listener(view)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_estimates, container, false)
    }

    /**
     * The auth listener reads this view and adapter, so it is detached together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener)
    }

    /**
     * Order matters here: the list and adapter are created before the auth listener is added,
     * because Firebase may call that listener right away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listOfInvoiceSummaries = mutableListOf()

        val onInvoiceSelected = createOpenHandler()
        val onInvoiceDeleted = createDeleteHandler()
        val onStatusUpdated = closeStatusUpdater()

        // Uses the date pattern from settings with the default locale.
        val sdf = SimpleDateFormat(getSettings().dateFormat)
        invoiceSummariesAdapter = InvoiceSummaryAdapter(sdf,
                listOfInvoiceSummaries, onInvoiceSelected, onInvoiceDeleted,
                onStatusUpdated, isEstimate = true)

        getRecyclerView()?.setHasFixedSize(true)
        getRecyclerView()?.layoutManager = LinearLayoutManager(context)
        getRecyclerView()!!.adapter = invoiceSummariesAdapter

        changeTracker = SignatureStorage()
        val auth = FirebaseAuth.getInstance()
        // Removing first keeps a recreated view from registering the same listener twice.
        auth.removeAuthStateListener(authStateListener)
        auth.addAuthStateListener(authStateListener)

        // Each trigger from the scroll listener asks the repository for the next page.
        getRecyclerView()?.addOnScrollListener(createScrollListener {
            loadEstimates()
        })

        val addInvoiceFab = getFab()
        if (addInvoiceFab != null) {
            val addInvoiceListener = createAddEstimateHandler()
            addInvoiceFab.setOnClickListener { view -> invokeClick(addInvoiceListener, view) }
        }

        requireView().findViewById<LinearLayout>(R.id.linear_filterby).setOnClickListener { v ->
            onFilterButtonClicked(v)
        }
    }

    private fun onFilterButtonClicked(v: View) {
        showFilterDialog()
    }

    override fun onBillingRefresh() {
        Log.e("----->", "----->invoicesFrag onMetadataAndBillingCompleted")
    }

    /**
     * Only RESULT_OK with request code 4003 is handled here, and every handled path requires the
     * parent to be a DashboardFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 4003 && resultCode == Activity.RESULT_OK) {
            // A result without data only refreshes the dashboard.
            if (data == null) {
                val dashboard = parentFragment as DashboardFragment
                dashboard.refreshDashboard()
                return
            }

            // A missing extra gives -1 and falls through to the plain refresh below.
            val action = data.getIntExtra(getString(R.string.key_request_code), -1)
            // For this action the extra holds an Invoice. It is reopened with the same
            // request code, so its result also comes back here.
            if (action == R.id.ACTION_MAKE_INVOICE) {
                val dashboard = parentFragment as DashboardFragment
                dashboard.refreshDashboard()

                dashboard.showDashboardHome()

                val ctx2 = context
                if (ctx2 != null) {
                    val invoice = data.getSerializableExtra(getString(R.string.key_invoice_model)) as Invoice
                    val intent = Intent(context, ExistingInvoiceActivity::class.java)
                    intent.putExtra(getString(R.string.key_invoice_model), invoice)
                    startActivityForResult(intent, 4003)
                }
                return
            }

            val dashboard = parentFragment as DashboardFragment
            dashboard.refreshDashboard()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun getContentView(): View? {
        return view?.findViewById<LinearLayout>(R.id.linearlayout_filtering)
    }

    /**
     * Returns early before onViewCreated has built the list. Paging is unblocked only when the
     * list held 15 or more items.
     */
    fun resetFilter() {
        if (!::listOfInvoiceSummaries.isInitialized) return
        if (listOfInvoiceSummaries.size >= 15) {
            setPagingBlocked(false)
        }
        invoiceSummariesAdapter.summaries.clear()
        estimateLoader?.getInvoiceKeys()?.clear()
        // This does not reload by itself; the All filter option reloads after it.
        estimateLoader?.resetLastCreated()
        // Only the filter label needs a context, and the data is already cleared before this
        // check.
        val ctx = context ?: return
        view?.findViewById<ImageView>(R.id.image_filterby)?.setColorFilter(ContextCompat.getColor(ctx, R.color.filter_grey))
        view?.findViewById<TextView>(R.id.text_filterby)?.let {
            it.text = getString(R.string.filter_by_all).uppercase(Locale.getDefault())
        }
    }

    fun getEstimatesAdapter(): RecyclerView.Adapter<*> {
        return invoiceSummariesAdapter
    }

    /**
     * Signing out clears the list and redraws it without loading. Otherwise the list reloads only
     * when a user is signed in.
     */
    override fun onRefresh(signedOut: Boolean) {
        if (signedOut) {
            resetFilter()
            if (!::invoiceSummariesAdapter.isInitialized) return
            invoiceSummariesAdapter.notifyDataSetChanged()
            return
        }
        if (FirebaseAuth.getInstance().currentUser != null) {
            resetFilter()
            loadEstimates()
        }
    }

    /**
     * Null until the auth listener has built the repository for a signed-in user.
     */
    fun getEstimateLoader(): ItemSearch? {
        return estimateLoader
    }

    fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recycler_estimates)
    }

    override fun getFab(): FloatingActionButton? {
        return view?.findViewById(R.id.add_estimate_fab)
    }

    /**
     * This screen has no FAB container.
     */
    override fun getFabContainer(): View? {
        return null
    }

    companion object {

        fun newInstance(): EstimatesFragment {
            return EstimatesFragment()
        }
    }
}
