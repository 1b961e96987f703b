/*
 * Hosts the app's five main pages in a NonSwipeableViewPager, with a bottom TabLayout whose tabs
 * get custom icon and title views. It routes back presses to the visible page and gates the
 * upgrade screen on account state. It shows a one-time signature dialog tracked by ReminderStore
 * and dismisses the create-account card through a dimmed background. Views are looked up through
 * findCachedView and cached by id for the activity's lifetime. The order in which pages are added
 * to TabsAdapter is shared by the tab icon and title arrays and by onColorSelected, which reads
 * index 4.
 */
package com.velvilia.smartinvoice

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.billing.SubscriptionActivity
import app.clients.ClientsFragment
import app.clients.ItemsFragment
import app.clients.ReportsFragment
import app.clients.SettingsFragment
import app.invoice.fragments.PromotionFragment
import app.invoice.fragments.UpgradeFragment
import app.invoice.util.CurrencyFormats
import app.invoice.util.ReminderStore
import app.invoice.util.VersionChecker
import com.velvilia.smartinvoice.views.NonSwipeableViewPager
import com.google.android.material.tabs.TabLayout
import listeners.BackHandler
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import dashboard.DashboardFragment

class MainMenu : SubscriptionActivity(), ColorPickerDialogListener {

    private lateinit var adapter: TabsAdapter
    /**
     * Never cleared. A null lookup result is retried on the next call, because getOrPut treats
     * null as absent.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Set in onCreate. onCreateSignatureClick relies on it, which is safe because its dialog can
     * only open after that assignment.
     */
    private lateinit var tutorials: ReminderStore
    private var viewPager: NonSwipeableViewPager? = null

    companion object {
    }

    override fun findCachedView(resId: Int): View? {
        return viewCache.getOrPut(resId) { findViewById(resId) }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setupViewPagerAndTabs and any findCachedView call, since both search
        // this content view.
        setContentView(R.layout.activity_main_menu)
        setupViewPagerAndTabs()
        CurrencyFormats.applyStoredCurrency(this)

        tutorials = ReminderStore(this)
        // Defaults to false when the intent carries no "darkMode" extra.
        val darkMode: Boolean = this.intent.getBooleanExtra("darkMode", false)
        // The signature dialog opens only if three things hold: the quick setup tutorial was
        // marked shown, the signature one was not, and darkMode is false. For example, if both
        // keys are unmarked, nothing is shown.
        if (tutorials.wasShown("com.velvilia.TUTORIAL_QUICK_SETUP")) {
            if (!tutorials.wasShown("com.velvilia.TUTORIAL_SIGNATURE_FEATURE") && !darkMode) {
                showCreateSignatureDialog()
            }
        }

        VersionChecker(this).saveCurrentVersion()

        // A click hides the card. The touch listener returns true for touches below the card,
        // which consumes them so this click listener does not fire. Touches at or above the card's
        // top edge still reach it.
        findCachedView(R.id.main_dimmed_bg)?.setOnClickListener {
            onDimmedBackgroundClick(it)
        }

        // Set touch listener for the dimmed background to determine if touch is below the card
        findCachedView(R.id.main_dimmed_bg)!!.setOnTouchListener { view, event ->
            isTouchBelowCreateAccount(view, event)
        }
    }

    private fun setupViewPagerAndTabs() {
        viewPager = findViewById(R.id.viewpager_main)
        setupPager(viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.bottom_tab_layout)
        // Creates one tab per adapter page, five here, so customizeTabs must run afterwards to
        // find those tabs.
        tabLayout.setupWithViewPager(viewPager)
        customizeTabs(tabLayout)
    }

    private fun customizeTabs(tabLayout: TabLayout) {
        val tabIcons = intArrayOf(
            R.drawable.ic_home_black_24dp,
            R.drawable.ic_filter_list,
            R.drawable.ic_group_black_24dp,
            R.drawable.ic_insert_chart,
            R.drawable.ic_settings_black_24dp
        )

        val tabTitles = arrayOf("Home", "Items", "Clients", "Reports", "Settings")

        // tabIcons and tabTitles are indexed by tab position, so they need at least as many
        // entries as the adapter has pages.
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            val customTabView = layoutInflater.inflate(R.layout.custom_tab_layout, null)

            val icon = customTabView.findViewById<AppCompatImageView>(R.id.nav_icon)
            val title = customTabView.findViewById<TextView>(R.id.nav_title)

            icon.setImageResource(tabIcons[i])
            title.text = tabTitles[i]

            // Get color from your resources
            val colorStateList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 and later use the theme-aware overload; older releases only offer the
                // deprecated one.
                resources.getColorStateList(R.color.bottom_nav_icon_unselected_color, theme)
            } else {
                @Suppress("DEPRECATION")
                resources.getColorStateList(R.color.bottom_nav_icon_unselected_color)
            }

            // Just set tint on the image view directly
            DrawableCompat.setTintList(icon.drawable, colorStateList)
            title.setTextColor(colorStateList)

            // getTabAt returns a tab for every index below tabCount, so the non-null assertion
            // holds within this loop.
            tab!!.customView = customTabView
        }
    }
    // Inner class for the ViewPager adapter
    inner class TabsAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {
        /**
         * Kept in step with mFragmentTitles: addFragment appends to both, so index i names the
         * same page in each.
         */
        private val mFragments: MutableList<Fragment> = ArrayList()
        private val mFragmentTitles: MutableList<String> = ArrayList()

        fun addFragment(fragment: Fragment, title: String) {
            mFragments.add(fragment)
            mFragmentTitles.add(title)
        }

        override fun getCount(): Int {
            return mFragments.size
        }

        /**
         * Returns the instance added in setupPager rather than creating one, so onBackPressed and
         * onColorSelected see the same fragment objects.
         */
        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }

    }

    // Setup ViewPager with fragments
    private fun setupPager(pager: NonSwipeableViewPager?) {
        // onBackPressed uses adapter without an isInitialized check, so it relies on onCreate
        // having run this.
        adapter = TabsAdapter(supportFragmentManager)

        val homeFragment = DashboardFragment.getInstance()
        val itemsFragment = ItemsFragment.create()
        val clientsFragment = ClientsFragment.newInstance()
        val reportsFragment = ReportsFragment.newInstance()
        val settingsFragment = SettingsFragment.create()

        // This order must match tabIcons and tabTitles, and onColorSelected expects the settings
        // fragment at index 4.
        adapter.addFragment(homeFragment, "Dashboard")
        adapter.addFragment(itemsFragment, "Items")
        adapter.addFragment(clientsFragment, "Clients")
        adapter.addFragment(reportsFragment, "Reports")
        adapter.addFragment(settingsFragment, "Settings")

        addRefreshListener(itemsFragment)
        addRefreshListener(clientsFragment)

        pager?.setSwipeable(false)
        // With five pages, pages within three positions of the current one are kept. From
        // Dashboard (0) that covers 1 to 3, leaving Settings (4) out.
        pager?.offscreenPageLimit = 3
        // Set last, after all five pages were added and the limit fixed.
        pager?.setAdapter(adapter)
    }

    /**
     * Returns true if the touch is below the create account card.
     */
    private fun isTouchBelowCreateAccount(view: android.view.View, event: MotionEvent): Boolean {
        // Example: with the card's y at 400, a touch at y 520 returns true and is consumed; one at
        // y 300 returns false.
        val cardView = findCachedView(R.id.cardview_createaccount) as CardView
        return event.y > cardView.y // Check if the touch is below the card
    }

    // Handle back button press
    override fun onBackPressed() {
        // Takes the page at the pager's current index from the adapter. A BackHandler page that
        // returns true stops the activity's default back action.
        val currentFragment = adapter.getItem((findCachedView(R.id.viewpager_main) as NonSwipeableViewPager).currentItem)
        if (currentFragment is BackHandler && currentFragment.onBackPressed()) {
            return
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Dismiss the create account card when the background is clicked.
     */
    private fun onDimmedBackgroundClick(view: View) {
        hideCreateAccountCard()
    }

    fun showRedeemOfferDialog() {
        // The parent is given only for layout parameters. Because attachToRoot is false, the view
        // is attached by the dialog instead.
        val input: View = this.layoutInflater.inflate(R.layout.dialog_redeem_offer_invoice, this.findCachedView(R.id.main_linearlayout) as RelativeLayout, false)
        val dialog = AlertDialog.Builder(this).setView(input).create()
        input.findViewById<Button>(R.id.button_redeemoffer).setOnClickListener { view: View ->
            onRedeemOfferClick(dialog, view)
        }
        dialog.show()
    }

    private fun onRedeemOfferClick(dialog: AlertDialog, view: View) {
        // Tabs are hidden before the promotion fragment is placed in main_fragment_container, and
        // the dialog closes last.
        hideBottomTabs()
        val frag: Fragment = PromotionFragment.showIn(this, R.id.main_fragment_container)
        showFragment(frag)
        dialog.dismiss()
    }

    private fun showCreateSignatureDialog() {
        val input: android.view.View = this.layoutInflater.inflate(
            R.layout.dialog_create_signature,
            this.findCachedView(R.id.main_linearlayout) as android.widget.RelativeLayout,
            false
        )
        val dialog: AlertDialog = AlertDialog.Builder(this).setView(input).create()
        input.findViewById<android.widget.Button>(R.id.button_create_signature).setOnClickListener { view: android.view.View ->
            onCreateSignatureClick(dialog, view)
        }
        dialog.show()
    }

    private fun onCreateSignatureClick(dialog: AlertDialog, view: View?) {
        // Marking this key makes the onCreate check false on later launches, so the dialog is not
        // offered again.
        tutorials.markDone("com.velvilia.TUTORIAL_SIGNATURE_FEATURE")
        dialog.dismiss()
    }

    /**
     * The same container holds both the promotion fragment and the upgrade screen.
     */
    fun getRedeemOfferId(): Int {
        return R.id.main_fragment_container
    }

    /**
     * Opens the upgrade screen for an action the free plan does not allow, as the settings
     * purchase row does: a user without an account is first offered to create one.
     */
    fun showUpgradeDialog() {
        // Users who need an account get the create-account card instead, and the tabs stay
        // visible.
        if (needsAccount()) {
            showCreateAccountCard()
            return
        }
        hideBottomTabs()
        UpgradeFragment.show(this, getRedeemOfferId())
    }

    /**
     * The promotion is offered once the account has made as many documents as its plan's limit in
     * its metadata; past the free documents the upgrade screen comes first (isSubscriptionRequired).
     */
    fun hasRedeemOffer(): Boolean = accountInfo?.let { it.docsCreated >= it.invoiceLimit } ?: false

    /**
     * Purchases and the account screens need a signed-in user who is not anonymous.
     */
    fun needsAccount(): Boolean = currentUser == null || isAnonymous2

    /**
     * Index 4 is the Settings page. Changing the order in setupPager would make this cast fail.
     */
    override fun onColorSelected(dialogId: Int, color: Int) {
        if (::adapter.isInitialized) {
            (adapter.getItem(4) as SettingsFragment).onColorSelected(dialogId, color)
        }
    }

    /**
     * Nothing to do on dismissal.
     */
    override fun onDialogDismissed(dialogId: Int) {}

    /**
     * Paired with showBottomTabs. The promotion and upgrade flows call this before showing their
     * full-screen content.
     */
    fun hideBottomTabs() {
        (findCachedView(R.id.bottom_tab_layout) as TabLayout).visibility = View.GONE
    }

    fun showBottomTabs() {
        (findCachedView(R.id.bottom_tab_layout) as TabLayout).visibility = View.VISIBLE
    }

    protected override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    /**
     * Page changes need no handling here.
     */
    override fun onPageSelected(position: Int) {}
}
