/*
 * Drives the account flows end to end in Robolectric, against FirebaseAuth and FirebaseDatabase as
 * the host provides them. The flows start at the launcher screen and go through the login,
 * registration, password-reset and account-details activities. Helpers click real views, then
 * build the next activity from the intent the previous one started, so each test follows a user's
 * path. Tests seed a signed-out account through bob() and database records, launch the app, act,
 * and settle the main looper before checking views, error texts and stored records.
 */
package com.velvilia.smartinvoice

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.invoice.AccountInfo
import app.invoice.CatalogItem
import app.invoice.PurchaseInfo
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.velvilia.smartinvoice.activities.AccountDetailsActivity
import com.velvilia.smartinvoice.activities.EmailLoginActivity
import com.velvilia.smartinvoice.activities.EmailRegistrationActivity
import com.velvilia.smartinvoice.activities.PasswordResetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Accounts as a user meets them from the main screen: the create-account card, sign-in, registration, reset, details. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * A getter, so every use asks FirebaseDatabase for its instance at that moment instead of
     * keeping one reference.
     */
    private val db get() = FirebaseDatabase.getInstance().reference

    /**
     * Creates the account the tests sign in with and returns its uid; signing out afterwards lets
     * the app start with no user, which the card and sign-in tests need.
     */
    private fun bob(): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@shop.example", "secret1")
        val uid = FirebaseAuth.getInstance().uid!!
        FirebaseAuth.getInstance().signOut()
        return uid
    }

    /**
     * isShown is false when the card or any ancestor is hidden, so this reports whether the card
     * can be seen at all.
     */
    private fun cardShown(menu: MainMenu) = menu.findViewById<View>(R.id.cardview_createaccount).isShown

    /** The account row of the Settings tab: account details, or the card for a user without an account. */
    private fun tapAccountRow(menu: MainMenu) {
        // Page 4 is Settings, the last of the five tabs; idling the looper lets the page be laid
        // out before its row is clicked.
        menu.findViewById<ViewPager>(R.id.viewpager_main).currentItem = 4
        ShadowLooper.idleMainLooper()
        menu.findViewById<View>(R.id.linear_settings_account).performClick()
    }

    /**
     * Takes the next started intent off the shadow's queue and builds that screen through create,
     * start and resume, as the system would.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    /** The card's e-mail button opens the login screen. */
    private fun openLogin(menu: MainMenu): EmailLoginActivity {
        tapAccountRow(menu)
        // The card's secondary button is the e-mail one; the primary button starts Google sign-in,
        // as the Google test shows.
        menu.findViewById<View>(R.id.dialog_register_secondary_button_text).performClick()
        return next(menu, EmailLoginActivity::class.java)
    }

    /**
     * Fills the fields, runs the click, then settles the looper so the auth callbacks have run
     * before the caller reads errors. A null password leaves that field alone, for the reset
     * screen, which is given only an address.
     */
    private fun submit(screen: Activity, email: String, password: String?, click: () -> Unit) {
        screen.findViewById<EditText>(R.id.email_field).setText(email)
        password?.let { screen.findViewById<EditText>(R.id.password_field).setText(it) }
        click()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Null when the layout shows no error.
     */
    private fun error(screen: Activity, layout: Int) = screen.findViewById<TextInputLayout>(layout).error?.toString()

    /**
     * Reads a path once. The value is set only inside the listener, so the looper is idled before
     * returning; a cancelled read or a missing node gives null.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        ShadowLooper.idleMainLooper()
        return value
    }

    @Test
    fun createAccountCardClosesByTheDimmedBackgroundOrBack() {
        val menu = AppStart.launch() as MainMenu
        tapAccountRow(menu)
        assertTrue(cardShown(menu))
        menu.findViewById<View>(R.id.main_dimmed_bg).performClick()
        // Clicking the dimmed background must hide both the card and the background itself; either
        // one still showing fails.
        assertFalse(cardShown(menu) || menu.findViewById<View>(R.id.main_dimmed_bg).isShown)

        tapAccountRow(menu)
        // With the card open, back closes the card instead of finishing the activity.
        menu.onBackPressed()
        assertFalse(cardShown(menu) || menu.isFinishing)
    }

    @Test
    fun googleButtonWithoutPlayServicesShowsTheAppsFailureMessage() {
        val menu = AppStart.launch() as MainMenu
        tapAccountRow(menu)
        menu.findViewById<View>(R.id.dialog_register_primary_button_text).performClick()
        // The Google button starts an activity for a result; the test builds that activity itself
        // and hands its result code and intent back to the menu, as the system would.
        val request = shadowOf(menu).nextStartedActivityForResult
        // play-services-auth's own sign-in screen, which finds no Play services in the host
        @Suppress("UNCHECKED_CAST")
        val hub = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent).setup().get()
        shadowOf(menu).receiveResult(request.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)

        // The failure reaches the user as a dialog whose message view holds the app's text, and no
        // user is signed in afterwards.
        assertEquals("Failed to Sign in with Google", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(menu.currentUser)
    }

    @Test
    fun emailLoginChecksTheAddressThenTheAccountThenThePassword() {
        // Each submit removes one fault of the one before, so the errors appear in the screen's
        // order: a malformed address, then an address with no account, then a wrong password. Only
        // the last, correct pair finishes the screen.
        bob()
        val login = openLogin(AppStart.launch() as MainMenu)
        // The handler is called directly with a view, the way a layout click handler receives one.
        val signIn = { login.onClickEmailLogin(login.findViewById(R.id.email_field)) }

        submit(login, "bob", "secret1", signIn)
        assertEquals(login.getString(R.string.error_email_invalid), error(login, R.id.email_input_layout))
        submit(login, "ann@shop.example", "secret1", signIn)
        assertEquals(login.getString(R.string.error_no_account), error(login, R.id.email_input_layout))
        submit(login, "bob@shop.example", "secret2", signIn)
        assertEquals(login.getString(R.string.error_wrong_password), error(login, R.id.password_input_layout))
        assertFalse(login.isFinishing)
        submit(login, "bob@shop.example", "secret1", signIn)
        assertTrue(login.isFinishing)
    }

    @Test
    fun registrationRefusesAShortPasswordAndATakenAddressThenCreatesAFreeAccount() {
        bob()
        val menu = AppStart.launch() as MainMenu
        val login = openLogin(menu)
        login.onClickCreateAccount(login.findViewById(R.id.email_field))
        val registration = next(login, EmailRegistrationActivity::class.java)
        val register = { registration.onClickRegisterEmail(registration.findViewById(R.id.email_field)) }

        // Five characters is below the allowed length, so the password error comes before any
        // address check.
        submit(registration, "ann@shop.example", "12345", register)
        assertEquals(registration.getString(R.string.error_password_short), error(registration, R.id.password_input_layout))
        // Six characters pass, but the address already belongs to the account bob() made.
        submit(registration, "bob@shop.example", "123456", register)
        assertEquals(registration.getString(R.string.error_email_in_use), error(registration, R.id.email_input_layout))
        // Valid input: the account is created and the screen finishes. The menu then holds the new
        // user, hides the create-account card and has a record with an invoice limit of 3 and an
        // empty sku.
        submit(registration, "ann@shop.example", "123456", register)

        assertTrue(registration.isFinishing)
        assertEquals("ann@shop.example", menu.currentUser!!.email)
        assertFalse(cardShown(menu))
        assertEquals(3, menu.accountInfo!!.invoiceLimit)
        assertEquals("", menu.accountInfo!!.sku)
    }

    @Test
    fun passwordResetChecksTheAddressAndTheAccountThenSaysTheMailIsSent() {
        bob()
        val login = openLogin(AppStart.launch() as MainMenu)
        login.onClickForgotPassword(login.findViewById(R.id.email_field))
        val reset = next(login, PasswordResetActivity::class.java)
        val send = { reset.onClickResetPassword(reset.findViewById(R.id.email_field)) }

        // An empty address is refused before any account lookup.
        submit(reset, "", null, send)
        assertEquals(reset.getString(R.string.error_email_required), error(reset, R.id.email_input_layout))
        submit(reset, "ann@shop.example", null, send)
        assertEquals(reset.getString(R.string.error_reset_no_account), error(reset, R.id.email_input_layout))
        submit(reset, "bob@shop.example", null, send)
        // Success is reported as a toast, not as a field error, and the screen closes.
        assertEquals(reset.getString(R.string.reset_email_sent), ShadowToast.getTextOfLatestToast())
        assertTrue(reset.isFinishing)
    }

    @Test
    fun signInLoadsTheAccountRecordWritesLastOnlineAndReloadsTheLists() {
        // Seeds a stored account record and one catalog item while no one is signed in, so the
        // launched menu starts with an empty item list.
        val uid = bob()
        db.child("metadata/$uid").setValue(AccountInfo().apply { sku = ""; invoiceLimit = 3; docsCreated = 2; lastOnline = 1L })
        db.child("users/$uid/items/i1").setValue(CatalogItem().apply { itemKey = "i1"; title = "Nails"; updated = 1L })
        val menu = AppStart.launch() as MainMenu
        val items = menu.findViewById<RecyclerView>(R.id.recycler_items)
        // Zero rows: the item exists in the database, but no user is signed in to load it.
        assertEquals(0, items.adapter!!.itemCount)

        val login = openLogin(menu)
        submit(login, "bob@shop.example", "secret1") { login.onClickEmailLogin(login.findViewById(R.id.email_field)) }

        // docsCreated of 2 comes from the seeded record. lastOnline is rewritten with a value
        // above the seeded 1, and the item list reloads to its one row.
        assertEquals(2, menu.accountInfo!!.docsCreated)
        assertTrue((read("metadata/$uid/lastOnline") as Number).toLong() > 1L)
        assertEquals(1, items.adapter!!.itemCount)
    }

    @Test
    fun accountDetailsShowThePlanCopyTheOrderAndSignOut() {
        val uid = bob()
        db.child("subscriptions/$uid").setValue(PurchaseInfo().apply { orderId = "GPA.1"; sku = "plus_yearly_sub"; purchaseTime = 1700000000000L })
        db.child("users/$uid/items/i1").setValue(CatalogItem().apply { itemKey = "i1"; title = "Nails"; updated = 1L })
        // Signed in before launch, so the account row opens account details instead of the
        // create-account card.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@shop.example", "secret1")
        val menu = AppStart.launch() as MainMenu
        tapAccountRow(menu)
        // Details are started for a result; the test builds them from that intent and later feeds
        // their result back to the menu.
        val request = shadowOf(menu).nextStartedActivityForResult
        val details = Robolectric.buildActivity(AccountDetailsActivity::class.java, request.intent).setup().get()
        ShadowLooper.idleMainLooper()
        val text = { id: Int -> details.findViewById<TextView>(id).text.toString() }
        // The stored sku is shown as a plan name and the order id as stored; a stored purchase
        // time gives a date other than None.
        assertEquals(listOf("Annual Plus Plan", "GPA.1"), listOf(text(R.id.text_account_plantype), text(R.id.text_account_orderid)))
        assertFalse(text(R.id.text_account_purchasedate) == "None")

        details.findViewById<View>(R.id.button_account_orderid).performClick()
        // The copy button puts the order id on the clipboard as the first item of the primary
        // clip.
        assertEquals("GPA.1", details.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        details.findViewById<View>(R.id.button_account_signout).performClick()
        shadowOf(menu).receiveResult(request.intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        ShadowLooper.idleMainLooper()
        // The elvis chain yields null only when the menu's user, its account record and the auth
        // user are all cleared.
        assertNull(menu.currentUser ?: menu.accountInfo ?: FirebaseAuth.getInstance().currentUser)
        assertEquals(0, menu.findViewById<RecyclerView>(R.id.recycler_items).adapter!!.itemCount)
    }

    @Test
    fun deletingTheAccountRemovesItsDataAndSignsOut() {
        val uid = bob()
        db.child("users/$uid/items/i1").setValue(CatalogItem().apply { itemKey = "i1"; title = "Nails"; updated = 1L })
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@shop.example", "secret1")
        val menu = AppStart.launch() as MainMenu
        tapAccountRow(menu)
        val request = shadowOf(menu).nextStartedActivityForResult
        val details = Robolectric.buildActivity(AccountDetailsActivity::class.java, request.intent).setup().get()

        // Deleting asks first; the positive button confirms. The looper is idled so the removal
        // callbacks finish before the result goes back to the menu.
        details.findViewById<View>(R.id.button_delete_account).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        shadowOf(menu).receiveResult(request.intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        ShadowLooper.idleMainLooper()

        // Null only if the user's data, the metadata record and the menu's user are all gone.
        assertNull(read("users/$uid") ?: read("metadata/$uid") ?: menu.currentUser)
        assertEquals(0, menu.findViewById<RecyclerView>(R.id.recycler_items).adapter!!.itemCount)
    }
}
