/*
 * Robolectric tests that start the main menu for a signed-in user and set the account's document
 * count in the Firebase database. They then check when the subscription gate lets actions through,
 * which screen it shows instead, and how the upgrade and promotion screens and purchase updates
 * behave. Store replies are injected either by calling a screen's private callback through
 * reflection or by swapping in a Mockito BillingClient; productDetails and purchase build billing
 * objects from JSON. Helpers idle the main looper after each step, because database callbacks and
 * fragment transactions run as posted tasks.
 */
package app.billing

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.invoice.AccountInfo
import app.invoice.fragments.PromotionFragment
import app.invoice.fragments.UpgradeFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.velvilia.smartinvoice.AppStart
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.InvoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The free-document gate, the upgrade and promotion screens and a purchase, with no store in the host (unpaid). */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    /**
     * Set by start(); every test calls start() before any helper that reads it.
     */
    private lateinit var menu: MainMenu
    private lateinit var uid: String
    /**
     * Getters rather than values, since menu is only assigned in start().
     */
    private val fm get() = menu.supportFragmentManager
    private val tabs get() = menu.findViewById<TabLayout>(R.id.bottom_tab_layout)

    /**
     * Several short passes also run tasks posted by tasks that ran in an earlier pass.
     */
    private fun idle() = repeat(3) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }

    /** A signed-in user who has made [docs] documents starts the app. */
    private fun start(docs: Int) {
        // The user must be current before the app launches, and uid is read from the auth instance
        // straight after.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@shop.example", "secret1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The launched activity is expected to be the main menu for a signed-in user.
        menu = AppStart.launch() as MainMenu
        idle()
        // The count is written after launch, so the menu must pick it up as a change while
        // running; the idle lets that change arrive.
        FirebaseDatabase.getInstance().reference.child("metadata/$uid/docsCreated").setValue(docs)
        idle()
    }

    /**
     * Looks the view up in the menu, clicks it, then lets the work it posted run.
     */
    private fun tap(id: Int) { menu.findViewById<View>(id).performClick(); idle() }

    /**
     * The last attached fragment that is either paywall screen, or null when neither is shown.
     */
    private fun shownScreen() = fm.fragments.lastOrNull { it is UpgradeFragment || it is PromotionFragment }

    /** Back leaves the screen, the tabs come back, and no entry is left for a later back. */
    private fun backClosesTheScreen() {
        menu.onBackPressed(); idle()
        assertNull(shownScreen())
        assertTrue(tabs.isShown)
        assertEquals(0, fm.backStackEntryCount)
    }

    /**
     * ProductDetails is built through its private String constructor from JSON in the layout the
     * billing library parses. There is one subscription offer with one monthly pricing phase
     * carrying the price in micros and as formatted text.
     */
    private fun productDetails(id: String, micros: Long, price: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(
            """{"productId":"$id","type":"subs","title":"$id","name":"$id","description":"","skuDetailsToken":"t",
            "subscriptionOfferDetails":[{"basePlanId":"b","offerIdToken":"offer-$id","offerTags":[],"pricingPhases":[
            {"billingPeriod":"P1M","priceCurrencyCode":"USD","formattedPrice":"$price","priceAmountMicros":$micros,"recurrenceMode":1,"billingCycleCount":0}]}]}""")

    /** What the store's answer to a screen's product query would hand it. */
    @Suppress("UNCHECKED_CAST")
    private fun storeAnswers(screen: Any, field: String, details: List<ProductDetails>) =
        (screen.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(screen) as (List<ProductDetails>) -> Unit)(details)

    /**
     * One OK result reused for every injected store reply.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    /** An auto-renewing purchase of [sku] in [state] (0 purchased, 4 pending), as the store reports it. */
    private fun purchase(sku: String, state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"${menu.packageName}","productId":"$sku","purchaseTime":1700000000000,
        "purchaseState":$state,"purchaseToken":"tok","autoRenewing":true,"acknowledged":false}""", "s")

    @Test
    fun theGateLetsTheFreeDocumentsThroughThenOffersThePromotionThenTheUpgradeScreen() {
        // No account record yet: the gate refuses.
        assertTrue(object : SubscriptionActivity() {}.isSubscriptionRequired())
        // Two documents are below the limit, so the first add opens the editor.
        start(docs = 2)
        tap(R.id.add_invoice_fab)
        // The editor opens, and a saved document is counted in the account's record.
        val editor = Robolectric.buildActivity(InvoiceActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
        // The editor is built from the intent the menu started, so it gets the same extras a real
        // launch would; saving a draft takes the count from 2 to 3.
        shadowOf(editor.get()).clickMenuItem(R.id.action_save_as_draft)
        idle()
        editor.destroy()
        assertEquals(3, menu.accountInfo!!.docsCreated)

        // At the account's limit (3) the promotion is offered instead of the editor.
        assertFalse(menu.isSubscriptionRequired())
        // The gate passes at 3, yet the add shows the promotion dialog instead of starting the
        // editor.
        tap(R.id.add_invoice_fab)
        // The editor's start was already taken above, so null here means nothing new was started.
        assertNull(shadowOf(menu).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_redeemoffer).isShown)
        ShadowDialog.getLatestDialog().dismiss()

        // Past the free documents each gated action shows the upgrade screen and starts nothing.
        FirebaseDatabase.getInstance().reference.child("metadata/$uid/docsCreated").setValue(4)
        // The new count reaches the menu the same way as in start().
        idle()
        // Each gated entry point is tried in turn. Each must be left by back with the back stack
        // empty, or the next tap would start from a covered screen.
        for (action in listOf(R.id.add_invoice_fab, R.id.action_button, R.id.refresh_tv, R.id.reports_button, R.id.add_estimate_fab)) {
            // The estimate button is on the second dashboard page, so the pager moves there first.
            if (action == R.id.add_estimate_fab) { menu.findViewById<ViewPager2>(R.id.viewpager_dashboard).currentItem = 1; idle() }
            tap(action)
            // The action id is the failure message, to tell which entry point broke.
            assertTrue("$action", shownScreen() is UpgradeFragment && !tabs.isShown)
            assertNull(shadowOf(menu).nextStartedActivity)
            backClosesTheScreen()
        }
    }

    @Test
    fun theUpgradeScreenFromSettingsOffersMonthlyOrYearlyAndCloses() {
        // With no documents nothing is gated, so the upgrade screen is reached from settings.
        start(docs = 0)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(4).performClick()
        idle()
        // The purchase entry is on the settings page opened through the fifth bottom tab.
        tap(R.id.linear_settings_purchase)
        val screen = shownScreen() as UpgradeFragment
        val planTabs = screen.requireView().findViewById<TabLayout>(R.id.sliding_tabs)
        // Each plan tab's label is in its custom view; the second tab starts selected.
        assertEquals(listOf("BASIC", "PREMIUM"), (0..1).map { planTabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tab_upgrade_option_type).text.toString() })
        assertEquals(1, planTabs.selectedTabPosition)
        // Unpaid: the plans and the purchase card are offered.
        assertTrue(screen.requireView().findViewById<View>(R.id.packs).visibility == View.VISIBLE)
        assertTrue(screen.requireView().findViewById<View>(R.id.purchase_layout).isShown)
        // The product query finds no store: the retry dialog.
        assertEquals("Purchase Issue", shadowOf(ShadowDialog.getLatestDialog()).title)
        ShadowDialog.getLatestDialog().dismiss()

        // Monthly and yearly arrive in one reply. Twelve months at 4.99 is 59.88, and 59.88 −
        // 49.99 = 9.89 contains the 9 the saved label is checked for.
        storeAnswers(screen, "onProductsLoaded", listOf(
            productDetails("premium_monthly_sub", 4_990_000, "$4.99"), productDetails("premium_yearly_sub", 49_990_000, "$49.99")))
        idle()
        // The close button on the purchase card is what brings up the plan choice.
        tap(R.id.cardview_close)
        val choice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(choice.findViewById<RadioButton>(R.id.radio_option1)!!.text.contains("$4.99"))
        assertTrue(choice.findViewById<RadioButton>(R.id.radio_option2)!!.text.contains("$49.99"))
        assertTrue(choice.findViewById<TextView>(R.id.label_sub_yearly_saved)!!.text.contains("9"))
        // Picks the yearly plan before confirming.
        choice.findViewById<RadioButton>(R.id.radio_option2)!!.performClick()
        choice.getButton(Dialog.BUTTON_POSITIVE).performClick() // the purchase sheet of the real client, absent here
        idle()
        // The choice dialog closes even though no purchase sheet can open.
        assertFalse(choice.isShowing)
        backClosesTheScreen()
    }

    @Test
    fun theRedeemOfferOpensThePromotionWithItsDatesAndDismisses() {
        // At 3 documents the add shows the promotion dialog, whose redeem button opens the
        // promotion screen.
        start(docs = 3)
        tap(R.id.add_invoice_fab)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_redeemoffer).performClick()
        idle()
        val screen = shownScreen() as PromotionFragment
        assertFalse(tabs.isShown)
        // The date is formatted with the user's own date pattern, so the check holds whatever
        // pattern is set.
        val until = Calendar.getInstance().apply { add(Calendar.DATE, 15) }.time
        val date = SimpleDateFormat(app.invoice.util.InvoicePreferences(menu).getDateFormat()).format(until)
        assertTrue(screen.requireView().findViewById<TextView>(R.id.promotion_subdesc_date).text.contains(date))
        // No store: the promo product is not found and a tap on purchase offers a retry.
        ShadowDialog.getLatestDialog().dismiss()
        screen.requireView().findViewById<View>(R.id.purchase_button).performClick()
        assertEquals("Purchase Issue", shadowOf(ShadowDialog.getLatestDialog()).title)
        ShadowDialog.getLatestDialog().dismiss()

        // Only the promo product is answered; its price then shows on the screen.
        storeAnswers(screen, "onDetailsLoaded", listOf(productDetails("premium_monthly_sub_14day_promo", 4_990_000, "$4.99")))
        idle()
        assertTrue(screen.requireView().findViewById<TextView>(R.id.text_promodialog_price).text.contains("$4.99"))
        // With details loaded the purchase tap goes to the billing client, which has no store to
        // show; back must still close the screen.
        screen.requireView().findViewById<View>(R.id.purchase_button).performClick()
        idle()
        backClosesTheScreen()
    }

    @Test
    fun aCompletedPurchaseIsWrittenToTheAccountAndClosesTheUpgradeScreen() {
        // Four documents are past the free ones, so the add opens the upgrade screen straight
        // away.
        start(docs = 4)
        tap(R.id.add_invoice_fab)
        assertTrue(shownScreen() is UpgradeFragment)
        // A pending payment writes nothing.
        menu.onPurchasesUpdated(ok, mutableListOf(purchase("premium_monthly_sub", 4)))
        idle()
        assertEquals("", menu.accountInfo!!.sku)
        // A purchased state: the menu acknowledges it, logging under BILLING, and writes the sku,
        // the limit and the order.
        menu.onPurchasesUpdated(ok, mutableListOf(purchase("premium_monthly_sub", 0)))
        idle()
        assertTrue(ShadowLog.getLogsForTag("BILLING").any { it.msg.contains("acknowledged") })
        assertEquals("premium_monthly_sub", menu.accountInfo!!.sku)
        assertEquals(999999999, menu.accountInfo!!.invoiceLimit)
        // The order id read back under this user's subscriptions entry is the one in the purchase
        // JSON.
        assertEquals("GPA.1", FirebaseDatabase.getInstance().reference.child("subscriptions/$uid").get().result.child("orderId").value)
        // The listeners are told: the upgrade screen closes with the tabs back.
        assertNull(shownScreen())
        assertTrue(tabs.isShown)
        assertEquals(0, fm.backStackEntryCount)
        // The purchase is only known to the store, which is absent here: the gate still refuses.
        assertTrue(menu.isSubscriptionRequired())
    }

    @Test
    fun anActiveSubscriptionLetsThroughAndHidesWhatItMakesNeedless() {
        start(docs = 4)
        // The test's own store: ready, and it holds the user's subscription.
        val store = mock(BillingClient::class.java)
        doAnswer { true }.`when`(store).isReady
        // The second argument is the listener, answered at once on the calling thread with a
        // yearly purchase.
        doAnswer { (it.arguments[1] as PurchasesResponseListener).onQueryPurchasesResponse(ok, listOf(purchase("premium_yearly_sub", 0))) }
            .`when`(store).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams::class.java), any())
        // Replaces the private field on SubscriptionActivity so the gate's query reaches the mock.
        SubscriptionActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(menu, store)
        // At 4 documents only the active purchase can make the gate pass.
        assertFalse(menu.isSubscriptionRequired())
        (tabs.getChildAt(0) as ViewGroup).getChildAt(4).performClick()
        idle()
        // The settings page reports the plan as active.
        assertEquals("Premium active", menu.findViewById<TextView>(R.id.text_purchase_label).text.toString())
        tap(R.id.linear_settings_purchase)
        val screen = (shownScreen() as UpgradeFragment).requireView()
        // Both the plans and the purchase card are hidden for a subscriber.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.packs).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.purchase_layout).visibility)
    }
}
