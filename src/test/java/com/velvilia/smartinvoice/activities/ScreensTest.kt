/*
 * Starts each screen family under Robolectric the way the app starts it and checks the one thing
 * the screen is for. Screens that read the Realtime Database get a signed-in user and seeded data
 * first, then the main looper is idled so their listeners fill the views. Result-returning screens
 * are checked through their shadow's result code and result intent.
 */
package com.velvilia.smartinvoice.activities

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import app.invoice.BusinessDetails
import app.invoice.InvoiceClient
import app.invoice.InvoiceItem
import app.invoice.util.CurrencyFormats
import app.invoice.util.InvoicePreferences
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.velvilia.smartinvoice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Each screen family started as the app starts it, showing what it is for. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Creates and signs in a user, returning its uid for the seeding paths.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@shop.example", "secret1")
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    @Test
    fun newInvoiceOpensAsTheNextDraftWithItsTotals() {
        signIn()
        // Recent number 41 makes the new editor open as #42.
        InvoicePreferences(context).setRecentInvoiceNumber("41")
        val editor = Robolectric.buildActivity(InvoiceActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        assertEquals("Invoice #42", editor.findViewById<TextView>(R.id.invoice_number).text.toString())
        // With no items, the balance due is the currency format of zero.
        assertEquals(CurrencyFormats.formatCurrency(0), editor.findViewById<TextView>(R.id.balance_due_display).text.toString())
    }

    @Test
    fun addItemScreenReturnsTheNewItemFromItsSaveAction() {
        signIn()
        val screen = Robolectric.buildActivity(AddInvoiceItemActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // The item screen's pager holds two pages.
        assertEquals(2, screen.findViewById<ViewPager2>(R.id.viewpager_addinvoiceitem).adapter!!.itemCount)

        screen.findViewById<EditText>(R.id.auto_invoice_item_name).setText("Nails")
        screen.findViewById<EditText>(R.id.edittext_invoice_item_cost).setText("2.5")
        shadowOf(screen).clickMenuItem(R.id.action_add_invoice_item)

        // The save action returns RESULT_OK with a one-item list under key_invoice_items.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        @Suppress("UNCHECKED_CAST")
        val items = shadowOf(screen).resultIntent.getSerializableExtra(context.getString(R.string.key_invoice_items)) as List<InvoiceItem>
        assertEquals("Nails", items.single().title)
    }

    @Test
    fun clientPickerListsTheUsersClients() {
        val uid = signIn()
        // The client is written before the picker opens, and idling lets its listener fill the
        // list.
        FirebaseDatabase.getInstance().reference.child("users/$uid/clients/c1")
            .setValue(InvoiceClient().apply { clientKey = "c1"; fullName = "Ann"; updated = 1L })
        val picker = Robolectric.buildActivity(ClientSelectionActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        assertEquals(1, picker.findViewById<RecyclerView>(R.id.client_selection_listview).adapter!!.itemCount)
    }

    @Test
    fun loginRefusesAnEmptyPassword() {
        val login = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_field).setText("owner@shop.example")

        // With an e-mail typed but no password, the login sets an error on the password layout and
        // signs no one in.
        login.onClickEmailLogin(login.findViewById(R.id.email_field))

        assertTrue(login.findViewById<TextInputLayout>(R.id.password_input_layout).error!!.isNotEmpty())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun businessDetailsScreenShowsTheStoredDetails() {
        val uid = signIn()
        FirebaseDatabase.getInstance().reference.child("users/$uid/business_details")
            .setValue(BusinessDetails(businessName = "Shop"))
        val screen = Robolectric.buildActivity(BusinessDetailsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        assertEquals("Shop", screen.findViewById<EditText>(R.id.company_name_field).text.toString())
    }

    @Test
    fun signatureScreenWithoutASignatureOffersThePadOnly() {
        val screen = Robolectric.buildActivity(SignatureActivity::class.java).setup().get()

        // With no signature stored, only the pad shows and the delete item stays hidden.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.signature_pad).visibility)
        assertFalse(shadowOf(screen).optionsMenu.findItem(R.id.action_delete).isVisible)
    }

    @Test
    fun quickSetupEndsOnItsLastPage() {
        val setup = Robolectric.buildActivity(QuickSetupActivity::class.java).setup().get()
        val next = setup.findViewById<Button>(R.id.setup_button_next)
        // Three Next clicks reach page 3 of the zero-based pager, where the button reads finish;
        // one more click ends the setup with RESULT_OK.
        repeat(3) { next.performClick(); ShadowLooper.idleMainLooper() }

        assertEquals(3, setup.findViewById<ViewPager>(R.id.setup_pager).currentItem)
        assertEquals(context.getString(R.string.btn_finish), next.text.toString())
        next.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
    }
}
