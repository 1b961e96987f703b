/*
 * Shows the signed-in user's invoice summaries in a paged list. It adds a status filter, row
 * actions to open, delete or change an invoice's status, and one card at a time for quick setup
 * and feedback. Loading starts from the Firebase auth listener: for a signed-in user it builds the
 * summary repository and invoice store around the adapter made in onViewCreated, so the adapter
 * must exist before the listener is registered. The repository fills the adapter and reports item
 * counts through callbacks that toggle the progress bar, the empty-state layout and paging.
 * New-invoice, quick-setup and open-invoice launches all use request code 4002, and an OK result
 * refreshes the parent dashboard.
 */
package app.clients

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import app.invoice.Invoice
import app.invoice.InvoiceSummary
import app.invoice.store.EstimateStore
import app.invoice.store.InvoiceSummaryRepository
import app.invoice.store.ItemSearch
import app.invoice.store.SignatureStorage
import app.invoice.util.DialogHelper
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.ExistingInvoiceActivity
import com.velvilia.smartinvoice.activities.InvoiceActivity
import com.velvilia.smartinvoice.activities.QuickSetupActivity
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import dashboard.DashboardFragment
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Implements both refresh listeners: the billing refresh only logs, while onRefresh clears the
 * list on sign-out or reloads it for a signed-in user.
 */
class InvoicesFragment : BaseFragment(), BillingRefreshListener, RefreshListener {

    /**
     * Created in onViewCreated over listOfInvoiceSummaries and handed to each new repository,
     * which fills it; reading it earlier throws, which is why onRefresh checks isInitialized
     * first.
     */
    private lateinit var invoiceSummariesAdapter: InvoiceSummaryAdapter
    /**
     * Backing list given to the adapter; whether it is initialized tells resetFilter if
     * onViewCreated has run yet.
     */
    private lateinit var listOfInvoiceSummaries: MutableList<InvoiceSummary>
    /**
     * Stays null until the auth listener sees a signed-in user, and every use goes through ?., so
     * loads, filters and summary deletes are skipped until then. A new instance replaces it on
     * each signed-in auth callback.
     */
    private var invoiceRepository: InvoiceSummaryRepository? = null
    /**
     * Per-user store used to fetch a full invoice for opening and to delete it; set together with
     * invoiceRepository in the auth listener.
     */
    private var invoiceEditor: EstimateStore? = null
    /**
     * Created in onViewCreated and used only after a full invoice delete succeeds, to remove the
     * signature under the same invoice key.
     */
    private var invoiceRemover: SignatureStorage? = null

    /**
     * A single instance for the fragment's lifetime, so the same object can be removed in
     * onDestroyView and before re-adding in onViewCreated.
     */
    private val authListener = AuthListener()

    /**
     * These getters look the view up on each access and return null before the view exists or
     * after it is destroyed, so callers use ?. on them.
     */
    val filteringLayout: View?
        get() = view?.findViewById<LinearLayout>(R.id.linearlayout_filtering)

    val addInvoiceFab: FloatingActionButton?
        get() = view?.findViewById(R.id.add_invoice_fab)

    val invoicesRecycler: RecyclerView?
        get() = view?.findViewById(R.id.recycler_invoices)

    val createInvoiceHint: View?
        get() = view?.findViewById<LinearLayout>(R.id.hint_createinvoice)

    /**
     * The three overrides give BaseFragment the filter row, the add button and the create-invoice
     * hint; each is null while there is no view.
     */
    override fun getContentView() = filteringLayout

    override fun getFab() = addInvoiceFab

    override fun getFabContainer() = createInvoiceHint

    /**
     * Throws if read before onViewCreated has created the adapter.
     */
    val recyclerAdapter: RecyclerView.Adapter<*>
        get() = invoiceSummariesAdapter

    /**
     * Exposes the repository typed as an ItemSearch, or null until a user has signed in.
     */
    val invoiceRepo: ItemSearch?
        get() = invoiceRepository

    /**
     * Gives the adapter a callback for a tapped row, with the row view and its progress bar. The
     * fetched invoice goes to OpenInvoiceAction and a failure goes to ToastOnOpenFailure; both
     * make the row view visible and hide the bar. With no invoiceEditor yet, the fetch is skipped.
     */
    private fun createInvoiceLineBinder(): (InvoiceSummary, View, ProgressBar) -> Unit {
        return { invoiceSummary, viewForOpening, progressBarForOpening ->

            val launchTarget = OpenInvoiceAction(
                this,
                viewForOpening,
                progressBarForOpening
            )
            val showError = ToastOnOpenFailure(this, viewForOpening, progressBarForOpening)

            invoiceEditor?.fetchInvoice(invoiceSummary.invoiceKey, launchTarget, showError)
        }
    }

    /**
     * Returns the shared InvoiceStatusUpdater object; the adapter gets the write task, or null
     * when no user is signed in.
     */
    private fun createStatusUpdater(): (InvoiceSummary) -> Task<Void>? {
        return InvoiceStatusUpdater
    }

    /**
     * Builds the delete callback. It asks for confirmation and, on confirm, issues two deletes by
     * the same invoice key: one for the summary through the repository and one for the full
     * invoice through invoiceEditor. Without a context, no dialog is shown.
     */
    private fun createDeleteAction(): (InvoiceSummary) -> Unit {
        return { invoiceSummary ->
            val activityContext = context
            if (activityContext != null) {
                val builder = AlertDialog.Builder(activityContext, R.style.AlertDialogTheme)
                builder.setTitle(R.string.invoice_delete_title)
                builder.setMessage(R.string.invoice_delete_message)
                // Summary success removes the row from the adapter list and its key from the
                // repository's key set, re-sorts, redraws every row, and shows the empty state
                // once the list reaches zero.
                builder.setPositiveButton(R.string.dialog_button_delete) { _, _ ->
                    val onSuccess = {
                        invoiceSummariesAdapter.summaries.remove(invoiceSummary)
                        invoiceRepository?.invoiceKeys?.remove(invoiceSummary.invoiceKey)
                        invoiceSummariesAdapter.summaries.sort()
                        invoiceSummariesAdapter.notifyDataSetChanged()

                        val emptyStateLayoutDet = view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
                        setViewVisible(emptyStateLayoutDet, invoiceSummariesAdapter.summaries.size == 0)
                    }

                    // Shared by both deletes, so either failure shows the same toast; the toast is
                    // skipped when the fragment has no context.
                    val onFailure = {
                        if (context != null) {
                            Toast.makeText(context, "Failed to delete item. Check connection.", Toast.LENGTH_LONG).show()
                        }
                    }

                    invoiceRepository?.deleteInvoice(invoiceSummary.invoiceKey, onSuccess, onFailure)
                    // The signature is removed only after the full invoice delete reports success.
                    invoiceEditor?.deleteInvoice(
                        invoiceSummary.invoiceKey,
                        onSuccess = {
                            invoiceRemover?.deleteSignature(invoiceSummary.invoiceKey)
                        },
                        onFailure = onFailure
                    )
                }
                // Cancel only closes the dialog; nothing is deleted.
                builder.setNegativeButton(R.string.dialog_button_cancel) { di, _ ->
                    di.dismiss()
                }
                val alertDialog = builder.create()
                alertDialog.show()
            } else {
                null
            }
        }
    }

    /**
     * The quick-setup card has priority. The feedback flow is considered only once there are at
     * least five invoices, and every other path shows no card.
     */
    private fun showTutorialIfNeeded() {
        // Worked case: with quick setup done, 5 invoices saved, feedback not shown and a reminder
        // time already passed, card type 1 is shown; with 4 invoices saved, nothing is shown.
        if (!tutorials.wasShown("com.velvilia.TUTORIAL_QUICK_SETUP")) {
            showQuickSetupCard()
        } else if (settings.totalInvoicesSaved >= 5 && !tutorials.wasShown("com.velvilia.TUTORIAL_FEEDBACK")) {
            // Date().time is epoch milliseconds, so the stored reminder time is compared in that
            // unit.
            if (Date().time > tutorials.getReminderTime("com.velvilia.TUTORIAL_FEEDBACK")) {
                showTutorialCard(1)
            }
        }
    }

    /**
     * Checks the context and attachment before inflating, since this can run from onResume while
     * the fragment is leaving. The empty state, add button and hint stay hidden while the card is
     * up; the dismiss-confirm and action paths show them again.
     */
    private fun showQuickSetupCard() {
        if (context != null && !isDetachedOrRemoving()) {
            val emptyStateLayout = view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
            setViewVisible(emptyStateLayout, false)
            setViewVisible(addInvoiceFab, false)
            setViewVisible(createInvoiceHint, false)

            @SuppressLint("InflateParams")
            val cardView = layoutInflater.inflate(R.layout.card_quick_setup, null)
            cardView.findViewById<Button>(R.id.dismiss_button)
                .setOnClickListener { onQuickSetupDismissClick(it) }
            cardView.findViewById<Button>(R.id.action_button)
                .setOnClickListener { onQuickSetupActionClick(it) }

            val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
            container.addView(cardView)
        }
    }

    private fun onQuickSetupDismissClick(view: View) { // view is the button/dismiss_button
        // Dismissing asks for confirmation first. Cancel has a null listener, so it just closes
        // the dialog and leaves the card in place.
        val builder = AlertDialog.Builder(view.context, R.style.AlertDialogTheme)
        builder.setTitle(R.string.quick_setup_exit_title)
        builder.setMessage(R.string.quick_setup_exit_message)
        builder.setNegativeButton(R.string.dialog_button_cancel, null)
        builder.setPositiveButton(R.string.dialog_button_exit) { dialog, which ->
            onQuickSetupConfirm(dialog, which)
        }
        builder.show()
    }

    private fun onQuickSetupConfirm(dialog: DialogInterface, which: Int) {
        // Marking this key done makes the quick-setup card go away; the slot is then cleared
        // and the hidden views are shown again.
        tutorials.markDone("com.velvilia.TUTORIAL_QUICK_SETUP")
        // requireView throws if the view is gone by the time the dialog is confirmed.
        val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
        container.removeAllViews()

        val emptyStateLayout = view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
        // The empty state comes back only when the list holds zero summaries; with any summaries
        // it stays hidden.
        setViewVisible(emptyStateLayout, invoiceSummariesAdapter.summaries.size == 0)
        setViewVisible(addInvoiceFab, true)
        setViewVisible(createInvoiceHint, true)
    }

    /**
     * When a subscription is required, only the upgrade dialog shows and the card stays. Otherwise
     * the card is marked done and cleared as on dismiss, then quick setup starts with code 4002 so
     * an OK result refreshes the dashboard.
     */
    private fun onQuickSetupActionClick(view: View) {
        val mainMenu = requireMainMenu()
        if (mainMenu.isSubscriptionRequired()) {
            mainMenu.showUpgradeDialog()
        } else {
            tutorials.markDone("com.velvilia.TUTORIAL_QUICK_SETUP")
            val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
            container.removeAllViews()

            val emptyStateLayout = this.view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
            setViewVisible(emptyStateLayout, invoiceSummariesAdapter.summaries.size == 0)
            setViewVisible(addInvoiceFab, true)
            setViewVisible(createInvoiceHint, true)
            val intent = Intent(context, QuickSetupActivity::class.java)
            startActivityForResult(intent, 4002)
        }
    }

    // Tutorial

    private fun showTutorialCard(cardType: Int) {
        // Card types chain: type 1 leads to type 2 on its positive button and to type 3 on its
        // negative one. Types 2 and 3 end the flow. Only the empty state is hidden here; unlike
        // the quick-setup card, the add button and hint stay visible.
        if (!isDetachedOrRemoving()) {
            val emptyStateLayout = view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
            setViewVisible(emptyStateLayout, false)

            @SuppressLint("InflateParams")
            val cardView = layoutInflater.inflate(R.layout.card_info, null)
            if (cardType == 1) {
                cardView.findViewById<TextView>(R.id.info_title).setText(R.string.feedback_title1)
                cardView.findViewById<TextView>(R.id.info_text).setText(R.string.feedback_desc1)
                cardView.findViewById<Button>(R.id.negative_button).setText(R.string.feedback_no_thanks)
                cardView.findViewById<Button>(R.id.negative_button).setOnClickListener { onTutorialLaterClick(it) }
                cardView.findViewById<Button>(R.id.positive_button).setText(R.string.feedback_sure)
                cardView.findViewById<Button>(R.id.positive_button).setOnClickListener { onTutorialNextClick(it) }
            } else if (cardType == 2) {
                cardView.findViewById<TextView>(R.id.info_title).setText(R.string.feedback_title2)
                cardView.findViewById<TextView>(R.id.info_text).setText(R.string.feedback_desc2)
                cardView.findViewById<Button>(R.id.negative_button).setText(R.string.feedback_later)
                cardView.findViewById<Button>(R.id.negative_button).setOnClickListener { onFeedbackSnoozeClick(it) }
                cardView.findViewById<Button>(R.id.positive_button).setText(R.string.feedback_done)
                cardView.findViewById<Button>(R.id.positive_button).setOnClickListener { onFeedbackDoneClick(it) }
            } else if (cardType == 3) {
                cardView.findViewById<TextView>(R.id.info_title).setText(R.string.feedback_title3)
                cardView.findViewById<TextView>(R.id.info_text).setText(R.string.feedback_desc3)
                cardView.findViewById<Button>(R.id.negative_button).setText(R.string.feedback_no_thanks)
                cardView.findViewById<Button>(R.id.negative_button).setOnClickListener { onFeedbackDismissClick(it) }
                cardView.findViewById<Button>(R.id.positive_button).setText(R.string.feedback_rate)
                cardView.findViewById<Button>(R.id.positive_button).setOnClickListener { onFeedbackRateClick(it) }
            }
            val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
            container.addView(cardView)
        }
    }

    //region Tutorial - Button Actions

    private fun onTutorialLaterClick(view: View) {
        // The slot is cleared before the next card is added, so only one card shows;
        // showTutorialCard hides the empty state again.
        val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
        container.removeAllViews()
        showTutorialCard(3)
    }

    private fun onTutorialNextClick(view: View) {
        val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
        container.removeAllViews()
        showTutorialCard(2)
    }

    /**
     * Leaves the feedback key unmarked, so showTutorialIfNeeded can offer card 1 again once the
     * stored reminder time has passed.
     */
    private fun onFeedbackSnoozeClick(view: View) {
        val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
        container.removeAllViews()

        val emptyStateLayout = this.view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
        setViewVisible(emptyStateLayout, invoiceSummariesAdapter.summaries.size == 0)
        // Snooze for three days (in milliseconds).
        tutorials.scheduleReminder("com.velvilia.TUTORIAL_FEEDBACK", 259200000L)
    }

    /**
     * Marks the feedback key done before sending the support email.
     */
    private fun onFeedbackDoneClick(view: View) {
        val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
        container.removeAllViews()

        val emptyStateLayout = this.view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
        setViewVisible(emptyStateLayout, invoiceSummariesAdapter.summaries.size == 0)
        tutorials.markDone("com.velvilia.TUTORIAL_FEEDBACK")

        sendSupportEmail()
    }

    /**
     * Dismiss and rate also mark the feedback key done; only snooze leaves it open.
     */
    private fun onFeedbackDismissClick(view: View) {
        val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
        container.removeAllViews()

        val emptyStateLayout = this.view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
        setViewVisible(emptyStateLayout, invoiceSummariesAdapter.summaries.size == 0)
        tutorials.markDone("com.velvilia.TUTORIAL_FEEDBACK")
    }

    private fun onFeedbackRateClick(view: View) {
        val container = requireView().findViewById<LinearLayout>(R.id.linear_cardview_slot)
        container.removeAllViews()

        val emptyStateLayout = this.view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
        setViewVisible(emptyStateLayout, invoiceSummariesAdapter.summaries.size == 0)
        tutorials.markDone("com.velvilia.TUTORIAL_FEEDBACK")

        openPlayStore()
    }

    //endregion

    //region Filtering

    private fun isDetachedOrRemoving() = isDetached || isRemoving || !isAdded

    /**
     * The cast throws if the host activity is null or not a MainMenu, so callers must run while
     * attached to one.
     */
    private fun requireMainMenu(): MainMenu {
        val activity = activity as MainMenu
        return activity
    }

    /**
     * Checks run in order: a required subscription shows the upgrade dialog, otherwise a pending
     * redeem offer shows its dialog, and only after both is a new invoice started with code 4002.
     */
    private fun createAddInvoiceClick(): (View) -> Unit {
        return {

            val mainMenu = requireMainMenu()

            if (mainMenu.isSubscriptionRequired()) {
                mainMenu.showUpgradeDialog()
            } else if (mainMenu.hasRedeemOffer()) {
                mainMenu.showRedeemOfferDialog()
            } else {
                val intent = Intent(requireMainMenu(), InvoiceActivity::class.java)
                startActivityForResult(intent, 4002)
            }
        }
    }

    private fun resetFilterAndReload() {
        // The key set and last-created marker are cleared with the list, so keys already seen do
        // not block the reload and it starts from the newest invoices.
        resetFilter()
        loadInvoices()
    }

    fun resetFilter() {
        // Calls that arrive before onViewCreated are ignored, since the list does not exist yet.
        // This clears the results and the last-created marker but does not load;
        // resetFilterAndReload loads after it.
        if (this::listOfInvoiceSummaries.isInitialized) {
            // Unblock paging when there are 15 or more items.
            if (listOfInvoiceSummaries.size >= 15) {
                // Worked case: 20 listed items unblock paging here; with 10, the paging state is
                // left as it was.
                setPagingBlocked(false)
            }

            invoiceSummariesAdapter.summaries.clear()
            invoiceRepository?.invoiceKeys?.clear()
            invoiceRepository?.resetLastCreated()

            val activityContext = context
            if (activityContext != null) {
                // The icon and label go back to the grey all-invoices look, with the label
                // upper-cased in the default locale.
                val filterByImage = view?.findViewById<ImageView>(R.id.image_filterby)
                filterByImage?.setColorFilter(
                    ContextCompat.getColor(activityContext, R.color.filter_grey))
                val textFilterBy = view?.findViewById<TextView>(R.id.text_filterby)
                textFilterBy?.text = getString(R.string.filter_by_all).uppercase(Locale.getDefault())
            }
        }
    }

    /**
     * Each option gets its own listener, which closes the given dialog after acting.
     */
    private fun createFilterClickListener(dialog: AlertDialog): View.OnClickListener {
        return View.OnClickListener { view -> onFilterOptionClick(view, dialog) }
    }

    /**
     * Status values used by the options are draft 1, sent 2, paid 3 and overdue 4. The all option
     * and any other id reset and reload instead. Each branch starts the load first, then recolors
     * the filter icon and sets the label.
     */
    private fun onFilterOptionClick(view: View, dialog: AlertDialog) {
        when (view.id) {
            R.id.filter_all -> {
                resetFilterAndReload()

                val activityContext = context
                if (activityContext != null) {
                    val filterByImage = this.view?.findViewById<ImageView>(R.id.image_filterby)
                    filterByImage?.setColorFilter(
                        ContextCompat.getColor(activityContext,
                        R.color.filter_grey))
                    val textFilterBy = requireView().findViewById<TextView>(R.id.text_filterby)
                    textFilterBy.text = getString(R.string.filter_by_all).uppercase(Locale.getDefault())
                }
            }
            R.id.filter_draft -> {
                // Unlike the all option, no resetFilter runs before a status load here.
                loadInvoicesByFilter(1)
                val activityContext = context
                if (activityContext != null) {
                    val filterByImage = this.view?.findViewById<ImageView>(R.id.image_filterby)
                    filterByImage?.setColorFilter(ContextCompat.getColor(
                        activityContext,
                        R.color.filter_yellow)
                    )
                    val textFilterBy = requireView().findViewById<TextView>(R.id.text_filterby)
                    textFilterBy.text = getString(R.string.filter_by_draft).uppercase(Locale.getDefault())
                }
            }
            R.id.filter_paid -> {
                loadInvoicesByFilter(3)
                val activityContext = context
                if (activityContext != null) {
                    val filterByImage = this.view?.findViewById<ImageView>(R.id.image_filterby)
                    filterByImage?.setColorFilter(
                        ContextCompat.getColor(activityContext, R.color.filter_green)
                    )
                    val textFilterBy = requireView().findViewById<TextView>(R.id.text_filterby)
                    textFilterBy.text = getString(R.string.filter_by_paid).uppercase(Locale.getDefault())
                }
            }
            R.id.filter_overdue -> {
                loadInvoicesByFilter(4)
                val activityContext = context
                if (activityContext != null) {
                    val filterByImage = this.view?.findViewById<ImageView>(R.id.image_filterby)
                    filterByImage?.setColorFilter(
                        ContextCompat.getColor(activityContext, R.color.filter_red))
                    val textFilterBy = requireView().findViewById<TextView>(R.id.text_filterby)
                    textFilterBy.text = getString(R.string.filter_by_overdue).uppercase(Locale.getDefault())
                }
            }
            R.id.filter_sent -> {
                loadInvoicesByFilter(2)
                val activityContext = context
                if (activityContext != null) {
                    val filterByImage = this.view?.findViewById<ImageView>(R.id.image_filterby)
                    filterByImage?.setColorFilter(
                        ContextCompat.getColor(activityContext, R.color.filter_blue)
                    )
                    val textFilterBy = requireView().findViewById<TextView>(R.id.text_filterby)
                    textFilterBy.text = getString(R.string.filter_by_sent).uppercase(Locale.getDefault())
                }
            }
            else -> {
                resetFilterAndReload()

                val activityContext = context
                if (activityContext != null) {
                    val filterByImage = this.view?.findViewById<ImageView>(R.id.image_filterby)
                    filterByImage?.setColorFilter(
                        ContextCompat.getColor(activityContext,
                        R.color.filter_grey)
                    )
                    val textFilterBy = requireView().findViewById<TextView>(R.id.text_filterby)
                    textFilterBy.text = getString(R.string.filter_by_all).uppercase(Locale.getDefault())
                }
            }
        }

        // The dialog closes after the chosen branch has run, whichever option it was.
        dialog.dismiss()
    }

    /**
     * The dialog is created before the listeners are attached, because each listener needs it to
     * dismiss itself.
     */
    private fun showFilterDialog() {
        val activityContext = context

        if (activityContext != null) {
            @SuppressLint("InflateParams")
            val filterView = layoutInflater.inflate(R.layout.dialog_filter_invoices, null)

            val builder = AlertDialog.Builder(activityContext, R.style.AlertDialogTheme)
            builder.setView(filterView)

            val alertDialog = builder.create()
            filterView.findViewById<View>(R.id.filter_all).setOnClickListener(createFilterClickListener(alertDialog))
            filterView.findViewById<View>(R.id.filter_draft).setOnClickListener(createFilterClickListener(alertDialog))
            filterView.findViewById<View>(R.id.filter_paid).setOnClickListener(createFilterClickListener(alertDialog))
            filterView.findViewById<View>(R.id.filter_overdue).setOnClickListener(createFilterClickListener(alertDialog))
            filterView.findViewById<View>(R.id.filter_sent).setOnClickListener(createFilterClickListener(alertDialog))
            alertDialog.show()
        }
    }

    /**
     * Loads summaries with one status value through the repository. The callbacks only touch the
     * progress bar, the empty state and the paging flag.
     */
    private fun loadInvoicesByFilter(invoiceStatus: Int) {

        val onSearchStart: () -> Unit = {
            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.VISIBLE
        }

        // After a status filter loads, paging stays blocked whatever the count; only a plain
        // load switches it off from 15 items.
        val onSearchSuccess: (Int) -> Unit = { newItemCount ->
            setPagingBlocked(true)

            setViewVisible(
                view?.findViewById<LinearLayout>(R.id.invoices_empty_state),
                newItemCount == 0 && !hasSlotContent()
            )

            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.GONE
        }

        // A failed load unblocks paging and hides the progress bar; the toast appears only
        // while a context exists.
        val onSearchFailure: () -> Unit = {
            setPagingBlocked(false)

            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.GONE

            if (context != null) {
                Toast.makeText(context, "Oops. Failed to load invoices.", Toast.LENGTH_LONG).show()
            }
        }

        invoiceRepository?.loadInvoicesByStatus(invoiceStatus, onSearchStart,
            onSearchSuccess, onSearchFailure)
    }

    //endregion

    //region Loading invoices

    private fun loadInvoices() {
        // Paging is blocked while loading; the success callback then decides from the
        // loaded count.
        setPagingBlocked(true)

        // Runs when the repository reports that the search started.
        val onSearchStart: () -> Unit = {
            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.VISIBLE
        }

        // Worked case: 15 loaded items unblock paging, 14 keep it blocked, and 0 with an empty
        // card slot shows the empty state.
        val onSearchSuccess: (Int) -> Unit = { newItemCount ->
            // Unblock paging when 15 or more items were loaded.
            setPagingBlocked(newItemCount < 15)

            setViewVisible(
                view?.findViewById<LinearLayout>(R.id.invoices_empty_state),
                newItemCount == 0 && !hasSlotContent()
            )

            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.GONE
        }

        // Failure leaves paging unblocked rather than stuck in the blocked state set above.
        val onSearchFailure: () -> Unit = {
            setPagingBlocked(false)

            val indeterminateBar = view?.findViewById<ProgressBar>(R.id.indeterminateBar)
            indeterminateBar?.visibility = View.GONE

            if (context != null) {
                Toast.makeText(context, "Oops. Failed to load invoices.", Toast.LENGTH_LONG).show()
            }
        }

        // Asks the repository for the next batch; nothing happens until the auth listener has
        // created the repository.
        invoiceRepository?.loadNewInvoices(onSearchStart, onSearchSuccess, onSearchFailure)
    }

    //endregion

    //region Handling login/logout

    override fun onBillingRefresh() {
        // Billing refresh only writes a log line; no data is reloaded.
        Log.e("----->", "----->invoicesFrag onMetadataAndBillingCompleted" )
    }

    /**
     * On sign-out the list is cleared and redrawn without loading. Otherwise a reload happens only
     * if Firebase still reports a current user.
     */
    override fun onRefresh(signedOut: Boolean) {
        if (signedOut) {
            resetFilter()
            // resetFilter already skips when the list is missing; this check keeps the redraw from
            // touching an adapter that was never created.
            if (this::invoiceSummariesAdapter.isInitialized) {
                invoiceSummariesAdapter.notifyDataSetChanged()
            }
        } else {
            if (FirebaseAuth.getInstance().currentUser != null) {
                resetFilter()
                loadInvoices()
            }
        }
    }

    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 4002 is shared by new-invoice, quick-setup and open-invoice launches, so any of
        // them returning OK refreshes the dashboard. The cast throws unless the parent fragment is
        // a DashboardFragment.
        if (requestCode == 4002
            && resultCode == Activity.RESULT_OK
        ) {
            val dashboard = parentFragment as DashboardFragment
            dashboard.refreshDashboard()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                R.layout.fragment_invoices,
                container,
                false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener stops auth callbacks from reaching a fragment whose view is
        // destroyed.
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
    }

    override fun onResume() {
        super.onResume()

        // A card already in the slot stays; another is not added on each resume.
        if (!hasSlotContent()) showTutorialIfNeeded()
    }

    /**
     * Order matters: the list and adapter are built before the auth listener is added. Firebase
     * calls the listener as soon as it is registered, and the listener hands the adapter to the
     * new repository.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listOfInvoiceSummaries = ArrayList()

        val invoiceSummaryAction = createInvoiceLineBinder()
        val deleteAction = createDeleteAction()
        val statusUpdater = createStatusUpdater()

        // The pattern comes from settings and uses the default locale.
        val dateFormat = SimpleDateFormat(settings.dateFormat)
        invoiceSummariesAdapter = InvoiceSummaryAdapter(
            dateFormat,
            listOfInvoiceSummaries,
            invoiceSummaryAction,
            deleteAction,
            statusUpdater)

        // All three lookups find the same recycler. It gets a fixed size, a vertical linear layout
        // manager and the adapter.
        val recyclerInvoices = requireView().findViewById<RecyclerView>(R.id.recycler_invoices)
        recyclerInvoices?.setHasFixedSize(true)

        val recyclerInvoicesLayout = requireView().findViewById<RecyclerView>(R.id.recycler_invoices)
        recyclerInvoicesLayout?.layoutManager = LinearLayoutManager(context)

        val recyclerInvoicesRecyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_invoices)
        recyclerInvoicesRecyclerView.adapter = invoiceSummariesAdapter

        invoiceRemover = SignatureStorage()

        // Auth listener is responsible for loading data
        val firebaseAuth = FirebaseAuth.getInstance()
        // Removing first keeps a repeated onViewCreated from registering the same listener twice.
        firebaseAuth.removeAuthStateListener(authListener)
        firebaseAuth.addAuthStateListener(authListener)

        // Scrolling loads further invoices.
        val invoicesRecycler = invoicesRecycler
        invoicesRecycler?.addOnScrollListener(createScrollListener { loadInvoices() })

        val addInvoiceFab = addInvoiceFab
        val addInvoiceAction = createAddInvoiceClick()
        addInvoiceFab?.setOnClickListener { addInvoiceAction(it) }

        val filterByLayout = requireView().findViewById<LinearLayout>(R.id.linear_filterby)
        // Tapping the filter row opens the status filter dialog.
        filterByLayout.setOnClickListener { showFilterDialog() }

        // The first screen looks for a newer version, at most every 72 hours.
        checkForUpdates()
    }

    companion object {

        /**
         * Returns a fresh instance with no arguments bundle.
         */
        fun newInstance(): InvoicesFragment {
            return InvoicesFragment()
        }
    }

    private inner class AuthListener : FirebaseAuth.AuthStateListener {

        override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
            // For a signed-in user, builds a new repository tied to the adapter and an
            // EmptyStateUpdater, builds a new EstimateStore, and starts the first load. A
            // signed-out callback builds nothing and keeps the previous instances.
            val user = firebaseAuth.currentUser
            if (user != null) {
                val updater = EmptyStateUpdater(this@InvoicesFragment)

                val loggedInUser = firebaseAuth.currentUser
                if (loggedInUser != null) {
                    val userKey = loggedInUser.uid

                    invoiceRepository = InvoiceSummaryRepository(userKey, invoiceSummariesAdapter,
                        updater, false
                    )
                    invoiceEditor = null
                    invoiceEditor = EstimateStore(loggedInUser.uid)

                    loadInvoices()
                }
            }

            // The empty-state toggle runs only while the fragment is attached and not being
            // removed; zero listed summaries with an empty card slot shows it.
            val isAdded = isDetachedOrRemoving()
            if (!isAdded) {
                val emptyStateLayout = view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
                setViewVisible(emptyStateLayout, listOfInvoiceSummaries.size == 0 && !hasSlotContent())
            }
        }

        /**
         * Called by the repository with the number of newly loaded items; zero shows the
         * empty-state layout unless a card fills the slot.
         */
        private inner class EmptyStateUpdater(private val fragment: InvoicesFragment) : (Int) -> Unit {

            override fun invoke(newItemCount: Int) {
                val emptyStateLayout = fragment.view?.findViewById<LinearLayout>(R.id.invoices_empty_state)
                fragment.setViewVisible(emptyStateLayout, newItemCount == 0 && !fragment.hasSlotContent())
            }
        }
    }

    private class OpenInvoiceAction(
        private val fragment: InvoicesFragment,
        private val view: View,
        private val bar: ProgressBar
    ) : (Invoice) -> Unit? {

        /**
         * Returns Unit after starting ExistingInvoiceActivity with the invoice under the
         * key_invoice_model string, or null without a context. The row view is shown and the bar
         * hidden only on the launch path.
         */
        override fun invoke(invoiceModel: Invoice): Unit? {
            val activityContext = fragment.context
            if (activityContext != null) {
                val intent = Intent(fragment.context, ExistingInvoiceActivity::class.java)
                intent.putExtra(
                    fragment.getString(R.string.key_invoice_model), invoiceModel
                )
                fragment.startActivityForResult(intent, 4002)

                view.visibility = View.VISIBLE
                bar.visibility = View.GONE
                return Unit
            } else {
                return null
            }
        }
    }

    /**
     * The row leaves its loading state; the toast is skipped when the fragment has lost its
     * activity or context by the time the open fails.
     */
    private class ToastOnOpenFailure(
        private val fragment: InvoicesFragment,
        private val view: View,
        private val bar: ProgressBar
    ) : () -> Unit {

        override fun invoke() {
            view.visibility = View.VISIBLE
            bar.visibility = View.GONE
            if (fragment.activity != null && fragment.context != null) {
                DialogHelper.showToast(
                    fragment.context!!,
                    fragment.getString(R.string.toast_invoicecantopen)
                )
            }
        }
    }

    /**
     * Sets an invoice to status 4, the value the overdue filter loads, first in memory and then in
     * the database.
     */
    private object InvoiceStatusUpdater : (InvoiceSummary) -> Task<Void>? {

        override fun invoke(invoiceSummary: InvoiceSummary): Task<Void>? {

            val user = FirebaseAuth.getInstance().currentUser
            if (user != null) {
                val userKey = user.uid

                if (userKey != null) {
                    // The in-memory summary changes before the write, so it shows the new status
                    // even if the write later fails.
                    invoiceSummary.invoiceStatus = 4

                    val dataUpdates = HashMap<String, Any>()
                    // All three paths go in one updateChildren call, which Firebase applies
                    // together. statusDateCreated joins the status and the creation value; for
                    // example, a dateCreated of 123 gives "4_123".
                    dataUpdates["/users/$userKey/invoice_summaries/${invoiceSummary.invoiceKey}/invoiceStatus"] = 4
                    dataUpdates["/users/$userKey/invoice_summaries/${invoiceSummary.invoiceKey}/statusDateCreated"] = "4_" + invoiceSummary.dateCreated
                    dataUpdates["/users/$userKey/invoices/${invoiceSummary.invoiceKey}/invoiceStatus"] = 4

                    return FirebaseDatabase.getInstance().reference.updateChildren(dataUpdates)
                }
            }
            // With no signed-in user, the caller gets a null task and the summary is left
            // unchanged.
            return null
        }
    }
}
