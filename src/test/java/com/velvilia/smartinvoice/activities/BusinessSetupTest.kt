/*
 * Exercises business set-up through the real screens: details and logo from the Settings tab, a
 * signature drawn for an invoice, and quick setup from the invoice list. Each test signs in a new
 * user and seeds FirebaseDatabase. It opens screens by clicking and by building the activity the
 * previous one started, then settles the main looper before reading dialogs, preferences, stored
 * values and files. Picker and signature results are handed back with receiveResult, as the system
 * would deliver them. Unreadable is a content provider whose files cannot be opened, used to reach
 * the logo error path.
 */
package com.velvilia.smartinvoice.activities

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.invoice.BusinessDetails
import app.invoice.Invoice
import app.invoice.util.InvoicePreferences
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.velvilia.smartinvoice.AppStart
import com.velvilia.smartinvoice.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/** Business set-up as a user does it: details and logo from Settings, the signature, the quick setup. */
@RunWith(RobolectricTestRunner::class)
class BusinessSetupTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = FirebaseDatabase.getInstance().reference

    /**
     * The new user stays signed in, which currentUser!! relies on, so the launched app loads this
     * user's data.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@shop.example", "secret1")
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Taps a row of the Settings tab of the started app and starts the screen it asks for. */
    private fun <T : Activity> fromSettings(row: Int, screen: Class<T>): T {
        // Tab 4 is Settings. The class-name check fails when the row opens some other screen,
        // before the wrong activity is built.
        val menu = AppStart.launch()
        val tabs = menu.findViewById<TabLayout>(R.id.bottom_tab_layout)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(4).performClick()
        ShadowLooper.idleMainLooper()
        menu.findViewById<View>(row).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        // Idling after setup lets work queued at start, such as data loads, fill the screen before
        // the test reads it.
        return Robolectric.buildActivity(screen, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Clicks a button of the latest dialog, then settles the looper so the click's work, such as a
     * save, has finished.
     */
    private fun tap(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun businessDetailsEditedFromSettingsAreSavedOnBack() {
        val uid = signIn()
        // Seeds a stored name so the screen opens with it and the later edit is a real change.
        db.child("users/$uid/business_details").setValue(BusinessDetails(businessName = "Shop"))
        val screen = fromSettings(R.id.linear_settings_details, BusinessDetailsActivity::class.java)
        screen.findViewById<EditText>(R.id.company_name_field).setText("Ann's Shop")
        screen.findViewById<EditText>(R.id.company_email_field).setText("ann@shop.example")

        // Back with unsaved edits asks whether to save. The positive answer writes the name to the
        // database and to default shared preferences, and the address to the account's metadata,
        // then finishes.
        screen.onBackPressedDispatcher.onBackPressed()
        tap(AlertDialog.BUTTON_POSITIVE)

        assertTrue(screen.isFinishing)
        assertEquals("Ann's Shop", db.child("users/$uid/business_details/businessName").get().result.value)
        assertEquals("Ann's Shop", PreferenceManager.getDefaultSharedPreferences(context).getString("com.velvilia.NAME", null))
        assertEquals("ann@shop.example", db.child("metadata/$uid/email").get().result.value)
    }

    @Test
    fun businessDetailsBackAsksOnlyAfterAnEditAndDiscardKeepsTheStoredOnes() {
        val uid = signIn()
        db.child("users/$uid/business_details").setValue(BusinessDetails(businessName = "Shop"))
        val screen = fromSettings(R.id.linear_settings_details, BusinessDetailsActivity::class.java)
        // Nothing was edited, so back finishes at once without asking.
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)

        // A second screen built without an intent loads the same stored details.
        val again = Robolectric.buildActivity(BusinessDetailsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        again.findViewById<EditText>(R.id.company_name_field).setText("Other")
        again.onBackPressedDispatcher.onBackPressed()
        // the question closed without an answer is asked again on the next back
        ShadowDialog.getLatestDialog().cancel()
        again.onBackPressedDispatcher.onBackPressed()
        // The repeated question holds the screen open until it is answered; the negative answer
        // discards the edit, so the stored name stays Shop.
        assertFalse(again.isFinishing)
        tap(AlertDialog.BUTTON_NEGATIVE)

        assertTrue(again.isFinishing)
        assertEquals("Shop", db.child("users/$uid/business_details/businessName").get().result.value)
    }

    /** Picks the file in the chooser the logo screen opened. */
    private fun pick(screen: LogoActivity, file: File) {
        // Called as a click handler with no view; it starts a chooser for a result, which the test
        // answers with the file's uri.
        screen.setLogoButton(null)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aJpegLogoIsKeptUntilRemoved() {
        signIn()
        val screen = fromSettings(R.id.linear_settings_Logo, LogoActivity::class.java)
        // A real 8 by 8 JPEG written with ImageIO, so the picked bytes decode as an image.
        val picked = File(context.cacheDir, "logo.jpeg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        pick(screen, picked)

        // The preference holds the path of a copy under filesDir/logos that keeps the picked name;
        // the copy matches the picked file byte for byte.
        val kept = File(InvoicePreferences(context).logoUri)
        assertEquals(File(context.filesDir, "logos/logo.jpeg"), kept)
        assertArrayEquals(picked.readBytes(), kept.readBytes())
        assertNotNull(screen.findViewById<ImageView>(R.id.settings_logo_preview).drawable)

        // Removal empties the stored path and clears the preview.
        screen.removeLogoButton(null)
        assertEquals("", InvoicePreferences(context).logoUri)
        assertNull(screen.findViewById<ImageView>(R.id.settings_logo_preview).drawable)
    }

    @Test
    fun aTextFileIsRefusedAsLogo() {
        signIn()
        val screen = fromSettings(R.id.linear_settings_Logo, LogoActivity::class.java)
        // A text file is refused with the app's text-file message, and no logo path is stored.
        pick(screen, File(context.cacheDir, "notes.txt").apply { writeText("not a picture") })

        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.error_message_text_file), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("", InvoicePreferences(context).logoUri)
    }

    /** Opens an invoice of the list in its editor, as the invoice list does. */
    private fun openInvoice(uid: String) = Robolectric.buildActivity(ExistingInvoiceActivity::class.java,
        Intent(context, ExistingInvoiceActivity::class.java)
            .putExtra(context.getString(R.string.key_invoice_model), db.child("users/$uid/invoices/k1").get().result.getValue(Invoice::class.java))
    ).setup().get().also { ShadowLooper.idleMainLooper() }

    /** Taps the signed date of the editor and starts the signature screen it asks for. */
    private fun openSignature(editor: Activity): Pair<Intent, SignatureActivity> {
        // The editor's signed date opens the signature screen for a result; the intent is returned
        // so the pad's result can be fed back to the editor.
        editor.findViewById<View>(R.id.dateSigned).performClick()
        val intent = shadowOf(editor).nextStartedActivityForResult.intent
        return intent to Robolectric.buildActivity(SignatureActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    @Test
    fun aSignatureDrawnForAnInvoiceIsKeptWithItAndItsDeletionMarksItUnsigned() {
        val uid = signIn()
        // Stores invoice k1 so the editor opens an existing record; the signature file lives under
        // firebase-storage in filesDir, keyed by uid and invoice key.
        db.child("users/$uid/invoices/k1").setValue(Invoice(InvoicePreferences(context)).apply { invoiceKey = "k1"; invoiceNumber = "7" })
        val svg = File(context.filesDir, "firebase-storage/signatures/$uid/k1/signature.svg")
        var editor = openInvoice(uid)
        // Declared with var because the second half reopens both the editor and the pad.
        var (intent, pad) = openSignature(editor)
        val view = pad.findViewById<View>(R.id.signature_pad)
        // Down, two moves, then up, each at x and y = x / 2, with event time equal to x: one
        // stroke from (10, 5) through (60, 30) and (120, 60) to (150, 75).
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 150f)
            .forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(0, x.toLong(), action, x, x / 2, 0)) }
        pad.findViewById<View>(R.id.saveSignature).performClick()
        // Saving a drawn stroke ends the pad with result code 2. Handed to the editor, it makes
        // the date text begin with Signed on.
        assertEquals(2, shadowOf(pad).resultCode)
        shadowOf(editor).receiveResult(intent, 2, shadowOf(pad).resultIntent)
        assertTrue(editor.findViewById<TextView>(R.id.dateSigned).text.startsWith("Signed on "))
        // Saving the draft writes the SVG file and a dateSigned above zero.
        shadowOf(editor).clickMenuItem(R.id.action_save_as_draft)

        assertTrue(svg.readText().contains("<svg"))
        assertTrue(db.child("users/$uid/invoices/k1/dateSigned").get().result.getValue(Long::class.java)!! > 0)

        editor = openInvoice(uid)
        openSignature(editor).let { intent = it.first; pad = it.second }
        // Reopened with a stored signature, the pad shows its preview and offers the delete item.
        assertEquals(View.VISIBLE, pad.findViewById<View>(R.id.preview_image).visibility)
        assertTrue(shadowOf(pad).optionsMenu.findItem(R.id.action_delete).isVisible)
        shadowOf(pad).clickMenuItem(R.id.action_delete)
        tap(AlertDialog.BUTTON_POSITIVE)
        // Confirmed deletion ends the pad with result code 3 and no data; the editor then stores
        // dateSigned 0 and the SVG file is gone.
        assertEquals(3, shadowOf(pad).resultCode)
        shadowOf(editor).receiveResult(intent, 3, null)

        assertEquals(0L, db.child("users/$uid/invoices/k1/dateSigned").get().result.getValue(Long::class.java))
        assertFalse(svg.exists())
    }

    /** A picture provider that cannot open its pictures. */
    class Unreadable : ContentProvider() {
        /**
         * openFile always throws, so every read of this provider's uris fails, while getType still
         * reports a PNG.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException()
        override fun getType(uri: Uri) = "image/png"
        /**
         * The remaining members are the ones ContentProvider requires; they report nothing and
         * change nothing.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    @Test
    fun quickSetupFromTheInvoiceListEndsInANewInvoiceAndTheSignatureIntroFollows() {
        val uid = signIn()
        val menu = AppStart.launch()
        // The invoice list's action button starts quick setup for a result; setup is built from
        // that intent so its result can be read later.
        menu.findViewById<View>(R.id.action_button).performClick()
        val started = shadowOf(menu).nextStartedActivityForResult.intent
        val setup = Robolectric.buildActivity(QuickSetupActivity::class.java, started).setup().get()
        val next = setup.findViewById<View>(R.id.setup_button_next)
        next.performClick()
        ShadowLooper.idleMainLooper()
        // Focus moves from the name field to the phone field, as a user leaving the name field
        // would, before next is pressed.
        setup.findViewById<EditText>(R.id.company_name_field).apply { requestFocus(); setText("Ann's Shop") }
        setup.findViewById<EditText>(R.id.company_phone_field).requestFocus()
        next.performClick()
        ShadowLooper.idleMainLooper()
        // the logo page reports a picture that its provider cannot open
        Robolectric.setupContentProvider(Unreadable::class.java, "pictures")
        setup.findViewById<View>(R.id.setup_logo_preview).performClick()
        shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pictures/logo.png")))
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The medium detection error is shown. Dismissing it lets setup go on without a logo, and
        // the next step stores the business name.
        assertEquals(context.getString(R.string.logo_detection_error_medium), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.dismiss()
        next.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Ann's Shop", db.child("users/$uid/business_details/businessName").get().result.value)

        // Create-invoice starts the editor for a result; saving a draft and passing its result
        // back makes setup finish with RESULT_OK, with exactly one invoice stored.
        setup.findViewById<View>(R.id.createinvoice_button).performClick()
        val invoiceIntent = shadowOf(setup).nextStartedActivityForResult.intent
        val invoice = Robolectric.buildActivity(InvoiceActivity::class.java, invoiceIntent).setup().get()
        shadowOf(invoice).clickMenuItem(R.id.action_save_as_draft)
        shadowOf(setup).receiveResult(invoiceIntent, shadowOf(invoice).resultCode, null)
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        assertTrue(setup.isFinishing)
        assertEquals(1L, db.child("users/$uid/invoices").get().result.childrenCount)

        // A fresh launch once an invoice exists shows the signature intro dialog; its create
        // button sets the tutorial flag in default preferences.
        AppStart.launch()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_create_signature).performClick()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.velvilia.TUTORIAL_SIGNATURE_FEATURE", false))
    }
}
