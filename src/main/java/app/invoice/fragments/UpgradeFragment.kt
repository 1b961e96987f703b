/*
 * Runs the plan upgrade screen: a two-tab pager for the Basic and Premium plans, plus a dialog
 * that offers a monthly or yearly subscription for the chosen plan. Opening the screen through
 * show() registers it as a purchase listener, and onViewCreated then builds the toolbar and tabs,
 * starts the product query and hooks up back handling. The product query fills productDetails, and
 * showUpgradeDialog reads from it, so the dialog shows nothing until the products have loaded.
 * Back, the toolbar's home button and a finished purchase all go through closeScreen, which undoes
 * what show() set up.
 */
package app.invoice.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.billing.PurchaseSuccessListener
import app.billing.SubscriptionActivity
import listeners.BackHandler
import app.invoice.util.CurrencyFormats
import com.android.billingclient.api.ProductDetails
import com.velvilia.smartinvoice.R
import com.google.android.material.tabs.TabLayout
import java.text.NumberFormat
import java.util.Currency

/**
 * Screen with the Basic and Premium plan tabs and the dialog for choosing
 * a monthly or yearly subscription.
 */
class UpgradeFragment : BaseFragment(), BackHandler, PurchaseSuccessListener {

    /**
     * Filled only by onProductsLoaded; showUpgradeDialog finds the products here by id.
     */
    private val productDetails = ArrayList<ProductDetails>()
    /**
     * Created once with this fragment and handed to the pager, so the same instances are reused
     * whenever the tabs are rebuilt.
     */
    private val basicFragment = UpgradeOptionFragment()
    private val premiumFragment = PremiumFragment()

    companion object {

        // Inside the companion, javaClass is the Companion class, so this name ends in
        // ".Companion". It is passed both with the fragment and to addToBackStack().
        val TAG: String? = javaClass.canonicalName

        // The fragment is registered as a purchase listener before the transaction is committed,
        // so a purchase is reported to it even before its view exists; closeScreen is the matching
        // removal.
        fun show(activity: SubscriptionActivity, contentId: Int): UpgradeFragment {
            val fragment = UpgradeFragment()
            activity.addPurchaseSuccessListener(fragment)
            activity.supportFragmentManager.beginTransaction()
                    .replace(contentId, fragment, TAG)
                    .addToBackStack(TAG)
                    .commit()
            return fragment
        }
    }

    /**
     * An empty result is ignored, which keeps any earlier products and leaves the purchase button
     * as it was; a non-empty result replaces the whole list.
     */
    private val onProductsLoaded: (List<ProductDetails>) -> Unit = { productDetails ->
        if (productDetails.isNotEmpty()) {
            // startLoading calls this with true before the query, and it gets false once the query
            // answers or fails.
            premiumFragment.updatePurchaseButton(false)
            this.productDetails.clear()
            this.productDetails.addAll(productDetails)
        }
    }
    /**
     * Runs when the product query fails. The button is reset first, and the dialog's action simply
     * starts the same query again.
     */
    private val onRetry: () -> Unit = {
        premiumFragment.updatePurchaseButton(false)

        showRetryDialog {
            queryProducts()
        }
    }

    // Amount saved per year by paying yearly instead of twelve monthly payments
    private fun formatSavings(monthly: ProductDetails, yearly: ProductDetails): String {
        // Micro-units are millionths of the currency unit, and a missing pricing phase counts as
        // 0.
        val monthlyMicros = CurrencyFormats.firstPricingPhase(monthly)?.priceAmountMicros ?: 0L
        val yearlyMicros = CurrencyFormats.firstPricingPhase(yearly)?.priceAmountMicros ?: 0L
        val pricingPhase2 = CurrencyFormats.firstPricingPhase(monthly)?.priceCurrencyCode
        // The division is on Long values, so cents are dropped. For example, monthly 4,990,000 ×
        // 12 = 59,880,000, minus yearly 49,990,000 gives 9,890,000, and dividing by 1,000,000
        // yields 9.
        val amountSaved = (((monthlyMicros * 12L) - yearlyMicros)) / 1_000_000
        val currency = Currency.getInstance(pricingPhase2)
        // The currency comes from the monthly product, but the number style comes from the
        // device's default locale.
        val numberFormatter = NumberFormat.getCurrencyInstance().apply {
            setCurrency(currency)
        }
        return numberFormatter.format(amountSaved)
    }

    //**********************
    // PurchaseSuccessListener

    override fun onPurchaseSuccess() {
        closeScreen()
    }

    //**********************
    // BackHandler Interface

    override fun onBackPressed(): Boolean {
        // Returning true tells the caller that back was handled here.
        closeScreen()
        return true
    }

    /**
     * "PLUS" selects the plus products; "PREMIUM" and any other value select the premium pair.
     */
    fun showUpgradeDialog(planType: String) {
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogCustom)
        val customLayout = layoutInflater.inflate(R.layout.dialog_upgrade_options, null)

        val monthly: ProductDetails?
        val yearly: ProductDetails?
        if (planType == "PLUS") {
            monthly = productDetails.firstOrNull { it.productId == "plus_monthly_sub" }
            yearly = productDetails.firstOrNull { it.productId == "plus_yearly_sub" }
        } else if (planType == "PREMIUM") {
            monthly = productDetails.firstOrNull { it.productId == "premium_monthly_sub" }
            yearly = productDetails.firstOrNull { it.productId == "premium_yearly_sub" }
        } else {
            monthly = productDetails.firstOrNull { it.productId == "premium_monthly_sub" }
            yearly = productDetails.firstOrNull { it.productId == "premium_yearly_sub" }
        }
        // If the products are not loaded yet, or either id is missing, no dialog opens and nothing
        // is shown to the user.
        if (monthly == null || yearly == null) return

        val savedStr = formatSavings(monthly, yearly)

        customLayout.findViewById<RadioButton>(R.id.radio_option1).text =
                String.format(getString(R.string.dialogupgradetemplate_monthly), CurrencyFormats.firstPricingPhase(monthly)?.formattedPrice)

        customLayout.findViewById<RadioButton>(R.id.radio_option2).text =
                String.format(getString(R.string.dialogupgradetemplate_yearly), CurrencyFormats.firstPricingPhase(yearly)?.formattedPrice)

        customLayout.findViewById<TextView>(R.id.label_sub_yearly_saved).text =
                String.format(getString(R.string.dialogupgradetemplate_save), savedStr)

        customLayout.findViewById<TextView>(R.id.label_upgrade_dialog_title).text =
                String.format(getString(R.string.dialogupgradetemplate_title), planType)

        // If option 1 is not checked, including when neither option is checked, the yearly product
        // is purchased.
        builder.setPositiveButton(getString(R.string.label_ok)) { dialog, which ->
            if (customLayout.findViewById<RadioButton>(R.id.radio_option1).isChecked) mainMenu.launchBillingFlow(monthly) else mainMenu.launchBillingFlow(yearly)
        }
        builder.setNegativeButton(getString(R.string.label_cancel), null)
        builder.setView(customLayout).create().show()
    }

    /**
     * Back, the home button and onPurchaseSuccess all end here, so the listener is removed on every
     * exit.
     */
    fun closeScreen() {
        // Keeps the activity from calling onPurchaseSuccess on a screen that has already closed.
        mainMenu.removePurchaseSuccessListener(this)
        mainMenu.showBottomTabs()
        // Popping the entry show() added also removes the screen, so the next back reaches the tabs.
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun startLoading() {
        // Sets the purchase button's loading state before the request goes out; onProductsLoaded
        // or onRetry sets it back.
        premiumFragment.updatePurchaseButton(true)
        queryProducts()
    }

    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_upgrade)
        toolbar.setTitle(getString(R.string.menu_options_upgrade))
        mainMenu.setSupportActionBar(toolbar)
        mainMenu.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainMenu.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_back_a)

        // Without this, the fragment would not receive the home-button item in
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    /**
     * The pages must be added before the adapter is attached, since getCount reads the list size.
     */
    private fun setupTabs() {
        val pagerAdapter = PlansPagerAdapter(childFragmentManager)

        pagerAdapter.addPage(basicFragment, "Basic")
        pagerAdapter.addPage(premiumFragment, "Premium")

        requireView().findViewById<ViewPager>(R.id.viewpager)?.adapter = pagerAdapter
        // setupWithViewPager builds the tabs from the adapter's page titles, so the custom views
        // set below have to come after it or they would be replaced.
        requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpager))
        requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.setSelectedTabIndicatorColor(Color.parseColor("#ffffff"))
        requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.setTabTextColors(
                Color.parseColor("#e8e8e8"),
                Color.parseColor("#ffffff")
        )
        // The indicator height is given as 6 dp and turned into pixels; at a density of 2.0 that
        // is 12 px.
        requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.setSelectedTabIndicatorHeight((6 * resources.displayMetrics.density).toInt())

        requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.getTabAt(0)?.setCustomView(R.layout.tab_upgrade_option_selector)
        requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.getTabAt(1)?.setCustomView(R.layout.tab_upgrade_option_selector)

        // Both tabs use the same layout, and the label is then set in code for each one.
        val tab0View = requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.getTabAt(0)?.customView
        tab0View?.findViewById<TextView>(R.id.tab_upgrade_option_type)?.setText("BASIC")
        val tabImageBasic = tab0View?.findViewById<ImageView>(R.id.tab_upgrade_option_current_plan)

        val tab1View = requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.getTabAt(1)?.customView
        tab1View?.findViewById<TextView>(R.id.tab_upgrade_option_type)?.setText("PREMIUM")
        val tabImagePremium = tab1View?.findViewById<ImageView>(R.id.tab_upgrade_option_current_plan)

        val accountInfo = mainMenu.accountInfo

        val activePlanSku = accountInfo?.sku
        // Tab icons depend on the active subscription
        when (mainMenu.getActiveSku()) {
            "premium_monthly_sub",
            "premium_monthly_sub_14day_promo",
            "premium_monthly_sub_trial",
            "premium_yearly_sub",
            "premium_annual_sub_30_off_promo",
            "smart_invoice_pro_upgrade" -> {
                tabImageBasic?.setImageResource(R.drawable.ic_action_included)
                tabImagePremium?.setImageResource(R.drawable.ic_action_unlocked)
            }
            "plus_monthly_sub",
            "plus_yearly_sub" -> {
                tabImageBasic?.setImageResource(R.drawable.ic_action_included)
                tabImagePremium?.setImageResource(R.drawable.ic_action_locked)
            }
            "" -> {
                // No active subscription gets the same icons as the else branch: Basic unlocked,
                // Premium locked.
                tabImageBasic?.setImageResource(R.drawable.ic_action_unlocked)
                tabImagePremium?.setImageResource(R.drawable.ic_action_locked)
            }
            else -> {
                tabImageBasic?.setImageResource(R.drawable.ic_action_unlocked)
                tabImagePremium?.setImageResource(R.drawable.ic_action_locked)
            }
        }
        // Index 1 makes the Premium tab the one shown on open.
        requireView().findViewById<TabLayout>(R.id.sliding_tabs)?.getTabAt(1)?.select()
    }

    private fun queryProducts() {
        // These four ids are exactly the ones showUpgradeDialog looks up, so a product missing
        // from this list could never be offered.
        mainMenu.queryProductDetails(
                listOf("plus_monthly_sub", "plus_yearly_sub", "premium_monthly_sub", "premium_yearly_sub"),
                onProductsLoaded,
                onRetry
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upgrade, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The tabs must exist before startLoading, because loading updates premiumFragment's purchase
     * button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupTabs()
        startLoading()
        registerBackHandler()
    }

    private fun registerBackHandler() {
        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed. The true
        // argument enables it at once, so system back goes to closeScreen while this view is
        // alive.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button is the toolbar's up arrow, which setupToolbar enables.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {

            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Keeps pages and titles in two parallel lists that share an index; addPage is the only way to
     * fill them.
     */
    inner class PlansPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The titles become the tab texts in setupWithViewPager, before setupTabs replaces
            // them with custom views.
            return titles[position]
        }

        fun addPage(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }
}
