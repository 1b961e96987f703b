/*
 * Shows the settings screen and keeps its rows in step with values stored through an
 * InvoicePreferences instance created in onCreate. onViewCreated fills each row's summary from
 * those values and wires row clicks to dialogs, activities or MainMenu actions. Dialog buttons
 * write the chosen value back to the preferences and refresh the matching summary through
 * findCachedView. Looked-up views are kept in viewCache until onDestroyView empties it. The host
 * activity is treated as MainMenu, which decides whether account actions are allowed and receives
 * sign-out and refresh calls when the account screen returns.
 */
package app.clients

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import app.invoice.fragments.UpgradeFragment
import app.invoice.util.CurrencyFormats
import app.invoice.util.DialogFocus
import app.invoice.util.InvoicePreferences
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.AccountDetailsActivity
import com.velvilia.smartinvoice.activities.BusinessDetailsActivity
import com.velvilia.smartinvoice.activities.LogoActivity
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import dialogs.DarkModeDialog
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements ColorPickerDialogListener so that the colour picker opened from the colour row can
 * report the chosen colour through onColorSelected.
 */
class SettingsFragment : Fragment(), ColorPickerDialogListener {
    /**
     * Assigned in onCreate; onColorSelected checks isInitialized before touching it, because that
     * callback can arrive outside the normal lifecycle order.
     */
    private lateinit var settings: InvoicePreferences
    /**
     * Rebuilt whenever a new pattern is picked, so the date summary always renders today's date in
     * the current pattern.
     */
    private lateinit var dateFormat: SimpleDateFormat
    /**
     * Indexed by the item position picked in showDateFormatDialog, while that dialog lists
     * R.array.dateFormats, so both arrays must keep the same order and length.
     */
    private lateinit var dateFormats: Array<String>
    /**
     * Holds the last rate confirmed in the tax dialog; it starts at 0.0 and is written to settings
     * on each confirm.
     */
    private var taxRate: Double = 0.0

    /**
     * Maps a view id to the view found for it; entries belong only to the current view hierarchy.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Casts on every access, so it fails when the fragment is detached or hosted by an activity
     * other than MainMenu.
     */
    private val mainMenu: MainMenu
        get() = activity as MainMenu

    /**
     * Preferences, the formatter and the pattern list are prepared here so they exist before
     * onViewCreated and the click handlers read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = InvoicePreferences(requireContext())
        dateFormat = SimpleDateFormat(settings.dateFormat)
        dateFormats = resources.getStringArray(R.array.date_format_array)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Emptying the cache drops views of the destroyed hierarchy, so a recreated view gets fresh
     * lookups instead of stale instances.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(R.id.settings_toolbar) as Toolbar).title = getString(R.string.action_settings)

        (activity as AppCompatActivity?)?.setSupportActionBar(findCachedView(R.id.settings_toolbar) as Toolbar)

        // A stored custom currency wins; otherwise the symbol comes from the default locale's
        // currency format.
        if (settings.hasCustomCurrency()) {
            (findCachedView(R.id.text_currency) as TextView).text = settings.currencyIcon
        } else {
            (findCachedView(R.id.text_currency) as TextView).text = NumberFormat.getCurrencyInstance().currency.symbol
        }

        (findCachedView(R.id.text_dateformat) as TextView).text = dateFormat.format(Date())
        // Tints the swatch with the stored invoice colour; onColorSelected updates the same tint
        // later.
        ImageViewCompat.setImageTintList(findCachedView(R.id.image_color) as ImageView, ColorStateList.valueOf(settings.invoiceColor))
        (findCachedView(R.id.text_taxrate) as TextView).text = CurrencyFormats.formatDecimal(settings.taxRate) + '%'
        (findCachedView(R.id.text_version) as TextView).text = String.format(getString(R.string.settings_versiondesc), "2.29.5")

        // The purchase label changes only for an active subscription; otherwise the layout's own
        // text stays.
        if (mainMenu.hasActiveSubscription())
            (findCachedView(R.id.text_purchase_label) as TextView).text = getString(R.string.app_premium_active)

        (findCachedView(R.id.linear_settings_account) as LinearLayout).setOnClickListener {
            openAccountDetails()
        }
        (findCachedView(R.id.linear_settings_details) as LinearLayout).setOnClickListener {
            openBusinessDetails()
        }

        (findCachedView(R.id.linear_settings_Logo) as LinearLayout).setOnClickListener {
            // When the fragment has no context, the click is ignored.
            context?.let { context ->
                val intent = Intent(context, LogoActivity::class.java)
                startActivity(intent)
            }
        }

        (findCachedView(R.id.linear_settings_color) as LinearLayout).setOnClickListener {
            // Custom picker type with presets and the alpha slider turned off, so only the custom
            // colour editor is offered.
            val pickerBuilder = ColorPickerDialog
                    .newBuilder()
                    .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                    .setAllowPresets(false)
                    .setShowAlphaSlider(false)

            // The picker opens on the stored colour so the current choice is preselected.
            pickerBuilder.setColor(settings.invoiceColor).show(activity)
        }

        (findCachedView(R.id.linear_settings_payment) as LinearLayout).setOnClickListener {
            showBankDetailsDialog()
        }

        (findCachedView(R.id.linear_settings_taxrate) as LinearLayout).setOnClickListener {
            showTaxRateDialog()
        }

        (findCachedView(R.id.linear_settings_forwarding) as LinearLayout).setOnClickListener {
            showEmailDialog()
        }

        (findCachedView(R.id.linear_settings_currency) as LinearLayout).setOnClickListener {
            showCurrencyDialog()
        }

        (findCachedView(R.id.linear_settings_date) as LinearLayout).setOnClickListener {
            showDateFormatDialog()
        }

        (findCachedView(R.id.linear_settings_feedback) as LinearLayout).setOnClickListener {
            sendFeedbackEmail()
        }

        (findCachedView(R.id.linear_settings_purchase) as LinearLayout).setOnClickListener {
            onPurchaseClickAction()
        }

        (findCachedView(R.id.privacy_policy) as TextView).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.vendor.example/privacy.html")))
        }

        (findCachedView(R.id.dark_mode) as TextView).setOnClickListener {
            // Uses childFragmentManager so the dialog is tied to this fragment's lifecycle.
            DarkModeDialog().show(childFragmentManager, null)
        }
    }

    /**
     * Buying needs an account: users who still need one get the create-account card instead of the
     * upgrade screen.
     */
    private fun onPurchaseClickAction() {
        if (mainMenu.needsAccount())
            mainMenu.showCreateAccountCard()
        else
            startPurchase()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Returns the cached view, or looks it up in the current view and caches it when found. A
     * missing id is not cached and is searched again on every call. Before onCreateView or after
     * onDestroyView the result is null, and callers that cast with "as TextView" would then throw.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.let { view ->
            viewCache[id] = view

            view
        }
    }

    /**
     * Saves and tints only when settings exist and the swatch is on screen, so a callback arriving
     * without a view stores nothing.
     */
    override fun onColorSelected(dialogId: Int, color: Int) {
        if (this::settings.isInitialized) {
            val colorImage = findCachedView(R.id.image_color) as ImageView?
            if (colorImage != null) {
                settings.setInvoiceColor(color)
                ImageViewCompat.setImageTintList(colorImage, ColorStateList.valueOf(color))
            }
        }
    }

    /**
     * Dismissal needs no handling; the colour is saved only in onColorSelected.
     */
    override fun onDialogDismissed(dialogId: Int) {

    }

    /**
     * The request code matches the one used in openAccountDetails.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 4004: result of AccountDetailsActivity
        if (requestCode == 4004 && resultCode == Activity.RESULT_OK) {
            // Null when no data intent came back, and that null is passed on to signOut.
            val signout = data?.getBooleanExtra("showToast", false)
            mainMenu.signOut(signout)
            (activity as MainMenu).notifyRefreshListeners(true)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Edits free-text bank details with a live remaining-characters counter limited by MAX_CHARS.
     */
    private fun showBankDetailsDialog() {
        context?.let { context ->
            val dialogBuilder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            val dialogView = layoutInflater.inflate(R.layout.dialog_bank_details, null)
            dialogBuilder.setView(dialogView)

            val bankDetails = settings.bankDetails
            // Prefills only non-empty details, e.g. 150 stored characters show 400 - 150 = 250
            // remaining; otherwise the counter keeps the layout's default text.
            if (bankDetails != null && bankDetails.isNotEmpty()) {
                dialogView.findViewById<EditText>(R.id.editTextBankDetails).setText(bankDetails)

                val remainingChars = MAX_CHARS - bankDetails.length
                dialogView.findViewById<TextView>(R.id.dialog_details_remaining_chars).text = remainingChars.toString()
            }

            // From here on the watcher recomputes the counter on every edit.
            dialogView.findViewById<EditText>(R.id.editTextBankDetails).addTextChangedListener(RemainingCharsWatcher(dialogView))

            // Only OK saves the text; dismissing leaves the stored details unchanged.
            dialogBuilder.setPositiveButton(getString(R.string.action_ok)) { _, _ ->
                settings.bankDetails = dialogView.findViewById<EditText>(R.id.editTextBankDetails).text.toString()
            }

            // Shows the dialog with the text field given initial focus.
            DialogFocus.showWithInitialFocus(
                    dialogBuilder.create(),
                    dialogView.findViewById(R.id.editTextBankDetails)).show()
        }
    }

    /**
     * The picked list position is stored as the custom currency, applied to the activity, and then
     * shown in the currency row.
     */
    private fun showCurrencyDialog() {
        context?.let { context ->
            val dialogBuilder = AlertDialog.Builder(context).apply {
                setTitle(getString(R.string.settings_choose_currency))
                setItems(R.array.currencies) { _, which ->
                    settings.setCustomCurrency(which)
                    CurrencyFormats.applyStoredCurrency(requireActivity())

                    (findCachedView(R.id.text_currency) as TextView).text = settings.currencyIcon

                    settings.showAlert(getString(R.string.app_name),
                            getString(R.string.settings_mail_accounts_hint))
                }
            }

            dialogBuilder.create().show()
        }
    }

    /**
     * Unlike the dialogs that skip silently without a context, requireContext throws when the
     * fragment is detached.
     */
    private fun showDateFormatDialog() {
        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme).apply {
            setTitle(getString(R.string.settings_date_format))
            // Picking the third item stores dateFormats[2] and rebuilds the formatter from that
            // same pattern.
            setItems(R.array.dateFormats) { _, which ->
                settings.dateFormat = dateFormats[which]
                dateFormat = SimpleDateFormat(dateFormats[which])

                (findCachedView(R.id.text_dateformat) as TextView).text = dateFormat.format(Date())
            }
        }

        dialogBuilder.create().show()
    }

    /**
     * Prefills the stored forwarding address; OK saves the field as typed, including an empty
     * string.
     */
    private fun showEmailDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_forward_email, null)
        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme).apply {
            setView(dialogView)
        }

        val emailText = dialogView.findViewById<EditText>(R.id.emailTextField)
        emailText.setText(settings.forwardEmail)

        dialogBuilder.setTitle(getString(R.string.forward_email_title))
        dialogBuilder.setMessage(getString(R.string.forward_email_message))
        dialogBuilder.setPositiveButton(getString(R.string.action_ok)) { _, _ ->
            settings.forwardEmail = dialogView.findViewById<EditText>(R.id.emailTextField).text.toString()
        }

        dialogBuilder.create().show()
    }

    /**
     * Edits the default tax rate; only OK with a non-empty field changes it.
     */
    private fun showTaxRateDialog() {
        context?.let { context ->
            val dialogView = layoutInflater.inflate(R.layout.dialog_tax_rate, null)
            val dialogBuilder = AlertDialog.Builder(context, R.style.AlertDialogTheme).apply {
                setView(dialogView)
            }

            val taxRateText = dialogView.findViewById<EditText>(R.id.taxRateTextField)

            // A positive rate is prefilled; zero or below leaves the field empty with a formatted
            // zero as the hint.
            if (settings.taxRate > 0) {
                taxRateText.setText(CurrencyFormats.formatDecimal(settings.taxRate))
            } else {
                taxRateText.hint = CurrencyFormats.formatDecimal(0)
            }

            dialogBuilder.setTitle(getString(R.string.settings_tax_rate))
            dialogBuilder.setMessage(getString(R.string.tax_rate_hint))
            // An empty field shows a toast and keeps the stored rate; otherwise the parsed number
            // is saved and shown with a trailing percent sign.
            dialogBuilder.setPositiveButton(getString(R.string.action_ok)) { _, _ ->
                if (!TextUtils.isEmpty(taxRateText.text)) {
                    taxRate = CurrencyFormats.parseNumber(taxRateText).toDouble()
                    settings.taxRate = taxRate
                    (findCachedView(R.id.text_taxrate) as TextView).text = CurrencyFormats.formatDecimal(taxRate) + '%'
                } else {
                    Toast.makeText(this@SettingsFragment.context, getString(R.string.no_tax_rate), Toast.LENGTH_LONG).show()
                }
            }

            dialogBuilder.create().show()
        }
    }

    /**
     * Like openBusinessDetails, users without an account see the create-account card; otherwise
     * the screen opens for a result handled in onActivityResult.
     */
    private fun openAccountDetails() {
        if (mainMenu.needsAccount()) {
            mainMenu.showCreateAccountCard()
        } else {
            val intent = Intent(context, AccountDetailsActivity::class.java)
            startActivityForResult(intent, 4004)
        }
    }

    private fun openBusinessDetails() {
        if (mainMenu.needsAccount()) {
            mainMenu.showCreateAccountCard()
        } else {
            val intent = Intent(context, BusinessDetailsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Bottom tabs are hidden before the upgrade fragment is shown, and the fragment is given
     * MainMenu's redeem offer id.
     */
    private fun startPurchase() {
        mainMenu.hideBottomTabs()
        val fragment = UpgradeFragment.show(mainMenu, mainMenu.getRedeemOfferId())
        mainMenu.showFragment(fragment)
    }

    /**
     * The body starts with app version, API level, device and model, followed by a blank line for
     * the user's message.
     */
    private fun sendFeedbackEmail() {
        val versionName = "2.29.5"
        val body = "App Version: $versionName\n" +
                "OS API Level: ${Build.VERSION.SDK_INT}" +
                "\nDevice: ${Build.DEVICE}" +
                "\nModel: ${Build.MODEL}\n\n"

        // SENDTO with a mailto: URI targets apps that handle email addresses.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Smart Invoice Support - Android")
            putExtra(Intent.EXTRA_TEXT, body)
            data = Uri.parse("mailto:")
        }

        // If no app can handle the chooser intent, a short toast is shown instead of crashing.
        try {
            startActivity(Intent.createChooser(intent, "Send using"))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "There is no email client installed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * MAX_CHARS lives here so both showBankDetailsDialog and RemainingCharsWatcher use the same
     * limit.
     */
    companion object Factory {
        // Maximum length of the bank details text
        private const val MAX_CHARS = 400

        fun create(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * Holds the dialog's root view to reach its counter; only onTextChanged does any work.
     */
    class RemainingCharsWatcher(private val view: View) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // With 12 characters typed the counter shows 388; it goes negative if the text grows
            // past MAX_CHARS.
            val remainingChars = MAX_CHARS - s.length
            view.findViewById<TextView>(R.id.dialog_details_remaining_chars).text = remainingChars.toString()
        }

        override fun afterTextChanged(s: Editable) {
        }
    }
}
