/*
 * Shows a promotional subscription offer with a price and a date 15 days ahead, and lets the user
 * start a purchase of it. On view creation it puts the purchase button into a loading state and
 * queries one product through mainMenu. The result callback stores the details in productDetails
 * and shows the price, and the button click later reads that same list to launch billing. A
 * successful purchase, the toolbar up arrow or a back press all end in dismissFragment, which
 * unregisters the purchase listener that showIn registered.
 */
package app.invoice.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.android.billingclient.api.ProductDetails
import com.velvilia.smartinvoice.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import app.billing.PurchaseSuccessListener
import app.billing.SubscriptionActivity
import app.invoice.util.CurrencyFormats
import app.invoice.util.InvoicePreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import listeners.BackHandler

class PromotionFragment: BaseFragment(), BackHandler, PurchaseSuccessListener {

    private lateinit var rootView: View
    /**
     * Replaced on every successful query, and only its first element is ever used; while it is
     * empty, a click shows the retry dialog instead of billing.
     */
    private val productDetails = arrayListOf<ProductDetails>()
    
    companion object {
        // Tag is derived from the companion's own class
        private val TAG = this::class.java.canonicalName

        fun getTag() = TAG

        // The listener is registered before the commit, and the same tag is used for the
        // transaction and the back-stack entry that dismissFragment later pops.
        fun showIn(activity: SubscriptionActivity, container: Int): PromotionFragment {
            val fragment = PromotionFragment()
            activity.addPurchaseSuccessListener(fragment)
            activity.supportFragmentManager.beginTransaction()
                .replace(container, fragment, getTag())
                .addToBackStack(getTag())
                .commit()
            return fragment
        }
    }

    /**
     * The price text and loading state are only updated for a non-empty result, while the stored
     * list is replaced in either case.
     */
    private val onDetailsLoaded: (List<ProductDetails>) -> Unit = { newDetails ->
        if (newDetails.isNotEmpty()) {
            rootView.findViewById<TextView>(R.id.text_promodialog_price).text =
                getString(R.string.trial_subdesc2)
                    .format(CurrencyFormats.firstPricingPhase(newDetails.first())?.formattedPrice)
            updatePurchaseLoading(rootView, false)
        }
        productDetails.clear()
        productDetails.addAll(newDetails)
    }

    /**
     * Retry reruns the same product query, so success or failure comes back through these same
     * callbacks.
     */
    private val onError: () -> Unit = {
        updatePurchaseLoading(rootView, false)
        showRetryDialog { loadProductDetails() }
    }

    override fun onPurchaseSuccess() {
        dismissFragment()
    }

    /**
     * Returning true reports the back press as handled after the fragment has dismissed itself.
     */
    override fun onBackPressed(): Boolean {
        dismissFragment()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(R.layout.fragment_promotion, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow takes the same exit path as back.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)

        val calendar = Calendar.getInstance()
        // For example, on the 1st of a 30-day month this gives the 16th, formatted with the
        // pattern stored in preferences.
        calendar.add(Calendar.DATE, 15)
        val prefs = InvoicePreferences(requireContext())
        val dateFormat = SimpleDateFormat(prefs.getDateFormat())
        view.findViewById<TextView>(R.id.promotion_subdesc_date).text =
            getString(R.string.trial_subdesc1)
                .format(dateFormat.format(calendar.time))

        // The button stays disabled with its spinner shown until onDetailsLoaded or onError clears
        // it.
        updatePurchaseLoading(view, true)
        view.findViewById<ConstraintLayout>(R.id.purchase_button).setOnClickListener {
            productDetails.firstOrNull()?.let {
                mainMenu.launchBillingFlow(it)
            } ?: showRetryDialog { loadProductDetails() }
        }

        // rootView is already set by onCreateView, which the callbacks need.
        loadProductDetails()

        /* ---------- handle system back ---------- */
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner
        ) { dismissFromBack() }
    }

    /* ---------- app-bar ---------- */
    private fun setupToolbar(root: View) {
        // Installing the toolbar as the support action bar, together with setHasOptionsMenu, is
        // what routes the up arrow to onOptionsItemSelected.
        root.findViewById<Toolbar>(R.id.promotion_toolbar).apply {
            setTitle(getString(R.string.promodialog_title_text))
            mainMenu.setSupportActionBar(this)
            mainMenu.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            mainMenu.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
        }
        setHasOptionsMenu(true)
    }

    /* ---------- billing ---------- */
    private fun loadProductDetails() =
        mainMenu.queryProductDetails(
            listOf("premium_monthly_sub_14day_promo"),
            onDetailsLoaded,
            onError
        )

    /* ---------- helpers ---------- */
    private fun dismissFragment() {
        // Unregistering keeps a later purchase from calling back into a screen that is already
        // gone.
        mainMenu.removePurchaseSuccessListener(this)
        mainMenu.showBottomTabs()
        // Popping the entry showIn() added also removes the screen, so the next back reaches the tabs.
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun updatePurchaseLoading(root: View, loading: Boolean) {
        // Posting to the UI thread lets the billing callbacks call this from any thread; with no
        // attached activity nothing is changed.
        activity?.runOnUiThread {
            root.findViewById<AppCompatTextView>(R.id.purchaseButtonText).text =
                if (loading) getString(R.string.account_billing_iap_purchase_loading_text)
                else getString(R.string.account_billing_iap_purchase_text)

            root.findViewById<CircularProgressIndicator>(R.id.purchaseButtonLoading)
                .isVisible = loading
            root.findViewById<ConstraintLayout>(R.id.purchase_button).isEnabled = !loading
        }
    }

    /* fast-safe exit (called by the system back gesture) */
    private fun dismissFromBack() = dismissFragment()
}
