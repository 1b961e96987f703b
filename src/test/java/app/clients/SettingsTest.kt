/*
 * Checks the Settings tab: its summary texts, the dialog behind each row, and that the chosen
 * currency, date format, tax rate and payment details reach a new invoice and its PDF preview.
 * settingsTab signs up a free account with documents left, launches the app and moves to page 4.
 * tap, pick and enter then open a row's dialog and answer it, working on the latest dialog
 * Robolectric recorded. Choices are read back from the screen and from InvoicePreferences. The
 * After step restores the currency and night mode, which later tests in the same process would
 * otherwise see.
 */
package app.clients

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.widget.ImageViewCompat
import androidx.viewpager.widget.ViewPager
import app.invoice.AccountInfo
import app.invoice.util.CurrencyFormats
import app.invoice.util.InvoicePreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.velvilia.smartinvoice.AppStart
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.AccountDetailsActivity
import com.velvilia.smartinvoice.activities.BusinessDetailsActivity
import com.velvilia.smartinvoice.activities.InvoiceActivity
import com.velvilia.smartinvoice.activities.LogoActivity
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Settings tab: its summary, and each choice kept and reaching where the app uses it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each use builds an InvoicePreferences on the application, which exists before
     * any screen is launched.
     */
    private val settings get() = InvoicePreferences(RuntimeEnvironment.getApplication())
    private lateinit var menu: MainMenu

    @After
    fun backToTheDefaults() {
        // Resets the stored currency choice to 0 and, if a menu was launched, reapplies it to the
        // money formats, so later tests get the default formatting.
        settings.setCustomCurrency(0)
        if (::menu.isInitialized) CurrencyFormats.applyStoredCurrency(menu)
        // Night mode is process-wide in AppCompatDelegate, so it is put back to following the
        // system.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** A signed-in free account with free documents left, on its Settings tab. */
    private fun settingsTab() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@shop.example", "secret1")
        FirebaseDatabase.getInstance().reference.child("metadata/${FirebaseAuth.getInstance().uid}")
            .setValue(AccountInfo().apply { sku = ""; invoiceLimit = 3; docsCreated = 1 })
        menu = AppStart.launch() as MainMenu
        // Page 4 of the main pager is Settings.
        menu.findViewById<ViewPager>(R.id.viewpager_main).currentItem = 4
        ShadowLooper.idleMainLooper()
    }

    private fun text(id: Int) = menu.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int): AlertDialog? {
        menu.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
        // The latest dialog shown, which may be an earlier one if this row shows none; a dialog
        // that is not an AlertDialog fails the cast.
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun pick(row: Int, index: Int) {
        // Taps the index-th entry of the row's list dialog, as a user would.
        tap(row)!!.listView.performItemClick(null, index, index.toLong())
        ShadowLooper.idleMainLooper()
    }

    private fun enter(row: Int, field: Int, value: String) {
        val dialog = tap(row)!!
        dialog.findViewById<EditText>(field)!!.setText(value)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun swatch() = ImageViewCompat.getImageTintList(menu.findViewById<ImageView>(R.id.image_color))!!.defaultColor

    /**
     * Today's date in the given pattern and the default locale, to compare with the dates the app
     * shows.
     */
    private fun today(pattern: String) = SimpleDateFormat(pattern).format(Date())

    @Test
    fun theSummaryShowsTheStoredChoices() {
        // Stored before launch, so the summary shows them at once: choice 2 shows £, 7.25 shows
        // with two decimals, and a free account sees Upgrade.
        settings.apply { setCustomCurrency(2); dateFormat = "dd.MM.yyyy"; taxRate = 7.25; setInvoiceColor(Color.RED) }
        settingsTab()
        assertEquals(listOf("£", today("dd.MM.yyyy"), "7.25%", "Version 2.29.5", "Upgrade"),
            listOf(R.id.text_currency, R.id.text_dateformat, R.id.text_taxrate, R.id.text_version, R.id.text_purchase_label).map { text(it) })
        assertEquals(Color.RED, swatch())
    }

    @Test
    fun currencyDateTaxRateAndPaymentDetailsReachTheNewInvoiceAndItsPdf() {
        settingsTab()
        // Entry 1 of the currency list is the euro; choosing it also brings up a dialog titled
        // with the app name, which is dismissed here.
        pick(R.id.linear_settings_currency, 1)
        val told = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(menu.getString(R.string.app_name), shadowOf(told).title)
        told.dismiss()
        // Entry 5 of the date list is yyyy-MM-dd.
        pick(R.id.linear_settings_date, 5)
        // An empty tax rate is refused with a toast; 7.5 is then kept and shown as 7.50%.
        enter(R.id.linear_settings_taxrate, R.id.taxRateTextField, "")
        assertEquals(menu.getString(R.string.no_tax_rate), ShadowToast.getTextOfLatestToast())
        enter(R.id.linear_settings_taxrate, R.id.taxRateTextField, "7.5")
        enter(R.id.linear_settings_payment, R.id.editTextBankDetails, "IBAN DE00 1234")
        assertEquals(listOf("€", today("yyyy-MM-dd"), "7.50%"), listOf(R.id.text_currency, R.id.text_dateformat, R.id.text_taxrate).map { text(it) })
        assertEquals(listOf("EUR", "yyyy-MM-dd", 7.5, "IBAN DE00 1234"), settings.run { listOf(currencyCode, dateFormat, taxRate, bankDetails) })

        // The new invoice on page 0 starts from these choices: today's date in the new format, the
        // 7.50% tax label and a €0.00 balance with no items.
        menu.findViewById<ViewPager>(R.id.viewpager_main).currentItem = 0
        ShadowLooper.idleMainLooper()
        menu.findViewById<View>(R.id.add_invoice_fab).performClick()
        val screen = Robolectric.buildActivity(InvoiceActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
        val editor = screen.get()
        ShadowLooper.idleMainLooper()
        assertEquals(today("yyyy-MM-dd"), editor.findViewById<TextView>(R.id.invoice_date).text.toString())
        assertTrue(editor.findViewById<TextView>(R.id.labelTax).text.contains("7.50%"))
        assertEquals("€0.00", editor.findViewById<TextView>(R.id.balance_due_display).text.toString())

        // Preview writes a PDF and passes its File in the started intent, and PDFBox pulls out its
        // text.
        shadowOf(editor).clickMenuItem(R.id.action_preview)
        ShadowLooper.idleMainLooper()
        @Suppress("DEPRECATION")
        val pdf = shadowOf(editor).nextStartedActivity.getSerializableExtra(editor.getString(R.string.pdf)) as File
        val printed = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        screen.destroy() // a later change of night mode would recreate it without its user
        // The payment details, today's date and the euro balance are all printed.
        assertTrue(printed, "IBAN DE00 1234" in printed && today("yyyy-MM-dd") in printed && "€0.00" in printed)
    }

    @Test
    fun colourAndForwardingAddressAreKeptAndPaymentDetailsCountTheirCharacters() {
        settingsTab()
        tap(R.id.linear_settings_color)
        // The colour picker is a dialog fragment, and its AlertDialog holds the hex field.
        val picker = menu.supportFragmentManager.fragments.filterIsInstance<ColorPickerDialog>().single().dialog as AlertDialog
        picker.findViewById<EditText>(com.jaredrummler.android.colorpicker.R.id.cpv_hex)!!.apply { requestFocus(); setText("FF0000") }
        picker.getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // FF0000 is stored as Color.RED and also tints the swatch.
        assertEquals(Color.RED to Color.RED, settings.invoiceColor to swatch())

        enter(R.id.linear_settings_forwarding, R.id.emailTextField, "me@shop.example")
        assertEquals("me@shop.example", settings.forwardEmail)
        // Reopening the forwarding row shows the stored address in its field.
        assertEquals("me@shop.example", tap(R.id.linear_settings_forwarding)!!.findViewById<EditText>(R.id.emailTextField)!!.text.toString())

        val details = tap(R.id.linear_settings_payment)!!
        details.findViewById<EditText>(R.id.editTextBankDetails)!!.setText("IBAN DE00 1234")
        // Typing 14 characters leaves 386, so the field allows 400.
        assertEquals("386", details.findViewById<TextView>(R.id.dialog_details_remaining_chars)!!.text.toString())
    }

    @Test
    fun unchosenTheCurrencyIsTheOneTheMoneyFormatsKeep() {
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            // With no stored choice, the currency follows the default locale, so Germany gives EUR
            // and the euro sign.
            assertEquals(listOf("EUR", "€", "€"), settings.run { listOf(currencyCode, currencyIcon, currencyUnicode) })
            Locale.setDefault(Locale("sv", "SE")) // not in the list: its first entry
            assertEquals("USD", settings.currencyCode)
        } finally {
            // The default locale is process-wide, so it is restored even when an assertion fails.
            Locale.setDefault(before)
        }
    }

    @Test
    fun darkModeFeedbackPrivacyAndTheAccountRowsOpenWhatTheyOffer() {
        settingsTab()
        tap(R.id.linear_settings_feedback)
        // Feedback starts a chooser around an ACTION_SENDTO mailto intent addressed to the support
        // address.
        val mail = shadowOf(menu).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:", mail.action to mail.dataString)
        assertEquals(listOf("support@vendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        tap(R.id.privacy_policy)
        assertEquals("https://www.vendor.example/privacy.html", shadowOf(menu).nextStartedActivity.dataString)

        tap(R.id.linear_settings_account)
        // Account details is started for a result, while the business details and logo screens are
        // started without one.
        assertEquals(AccountDetailsActivity::class.java.name, shadowOf(menu).nextStartedActivityForResult.intent.component!!.className)
        for ((row, screen) in listOf(R.id.linear_settings_details to BusinessDetailsActivity::class.java, R.id.linear_settings_Logo to LogoActivity::class.java)) {
            tap(row)
            assertEquals(screen.name, shadowOf(menu).nextStartedActivity.component!!.className)
        }

        // screens that earlier tests in this JVM left open would be recreated by the change of night mode
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        // Entry 1 of the dark-mode list turns it off: it is stored as OFF in the smart_invoice
        // preferences and applied as MODE_NIGHT_NO.
        tap(R.id.dark_mode)!!.listView.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        assertEquals("OFF", menu.getSharedPreferences("smart_invoice", 0).getString("darkMode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
