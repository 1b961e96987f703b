/*
 * Shows the signed-in user's account and subscription details, and offers copy, sign-out and
 * delete actions. onCreate builds the date formatter from stored preferences, sets up the toolbar
 * and click listeners, and starts a one-time read of subscriptions/<uid>. Whether that read
 * succeeds or is cancelled, bindDetails fills the labels, and missing purchase data shows as Basic
 * Plan. Sign-out, and deletion once it succeeds, both end the screen through finishWithResult,
 * which returns RESULT_OK with a showToast flag. Deletion runs only after the confirm dialog,
 * through the deleteUserData callable function.
 */
package com.velvilia.smartinvoice.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.billing.BaseActivity
import com.velvilia.smartinvoice.R
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import app.invoice.PurchaseInfo
import app.invoice.util.InvoicePreferences
import util.createConfirmDialog
import util.showToast
import java.text.SimpleDateFormat
import java.util.Locale

class AccountDetailsActivity : BaseActivity() {

    /**
     * Each view is looked up lazily on first use, which must come after setContentView in
     * onCreate.
     */
    private val username by lazy { findViewById<TextView>(R.id.text_account_username) }
    private val accountID by lazy { findViewById<TextView>(R.id.text_account_uid) }
    private val planType by lazy { findViewById<TextView>(R.id.text_account_plantype) }
    private val orderID by lazy { findViewById<TextView>(R.id.text_account_orderid) }
    private val purchaseDate by lazy { findViewById<TextView>(R.id.text_account_purchasedate) }

    private val buttonOrderId by lazy { findViewById<RelativeLayout>(R.id.button_account_orderid) }
    private val signOut by lazy { findViewById<RelativeLayout>(R.id.button_account_signout) }
    private val deleteAccount by lazy { findViewById<View>(R.id.button_delete_account) }

    /**
     * Set in onCreate before loadSubscription starts, so it is ready when bindDetails formats the
     * purchase date.
     */
    private lateinit var dateFormat: SimpleDateFormat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_details)

        val prefs = InvoicePreferences(this)
        dateFormat = SimpleDateFormat(prefs.getDateFormat(), Locale.getDefault())

        setupToolbar()
        bindViews()
        loadSubscription()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.account_info_toolbar).apply {
            setSupportActionBar(this)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun bindViews() {
        buttonOrderId.setOnClickListener(::copyOrderId)
        signOut.setOnClickListener(::onSignOutClicked)
        deleteAccount.setOnClickListener(::onDeleteAccountClicked)
    }

    private fun loadSubscription() {
        val user = FirebaseAuth.getInstance().currentUser
        // With no signed-in user the method returns before any read, so bindDetails never runs and
        // the labels keep their layout text.
        val uid = user?.uid ?: return

        FirebaseDatabase.getInstance().reference
            .child("subscriptions")
            .child(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing node gives a null value, which bindDetails shows as Basic Plan,
                    // None and None.
                    val purchaseInfo = snapshot.getValue(PurchaseInfo::class.java)
                    bindDetails(purchaseInfo)
                }

                override fun onCancelled(error: DatabaseError) {
                    // A failed or denied read is shown the same as having no subscription.
                    bindDetails(null)
                }
            })
    }

    private fun bindDetails(purchaseInfo: PurchaseInfo?) {
        val user = FirebaseAuth.getInstance().currentUser
        username.text = user?.email ?: "Not Available"
        // An empty uid is turned into null so that it also shows Not Available.
        accountID.text = user?.uid?.ifEmpty { null } ?: "Not Available"
        // A purchase whose sku is null or not listed in planName also shows Basic Plan.
        planType.text = purchaseInfo?.let { planName(it.sku) } ?: "Basic Plan"
        orderID.text = purchaseInfo?.orderId ?: "None"
        purchaseDate.text = purchaseInfo?.let { dateFormat.format(it.purchaseTime) } ?: "None"
    }

    /**
     * Two different monthly premium skus map to the same label, and two labels hold a line break
     * for two-line display.
     */
    private fun planName(sku: String?): String = when (sku) {
        "premium_annual_sub_30_off_promo" -> "Annual Premium Plan \n(30% off 1st year)"
        "premium_monthly_sub_trial"      -> "Monthly Premium Plan"
        "plus_monthly_sub"               -> "Monthly Plus Plan"
        "plus_yearly_sub"                -> "Annual Plus Plan"
        "premium_monthly_sub_14day_promo"-> "Monthly Premium Plan \n(14 Day Free)"
        "smart_invoice_pro_upgrade"      -> "Unlimited Plan"
        "premium_monthly_sub"            -> "Monthly Premium Plan"
        "premium_yearly_sub"             -> "Annual Premium Plan"
        else                             -> "Basic Plan"
    }

    private fun copyOrderId(view: View) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the label's current text, so with no purchase it copies None.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", orderID.text))
        Toast.makeText(this, "Copied Order ID", Toast.LENGTH_SHORT).show()
    }

    private fun onSignOutClicked(view: View) {
        // Makes no FirebaseAuth call here; it only returns RESULT_OK with showToast set to true.
        finishWithResult(true)
    }

    private fun onDeleteAccountClicked(view: View) {
        showDeleteAccountDialog()
    }

    private fun showDeleteAccountDialog() {
        createConfirmDialog(
            "Delete account permanently?",
            "Would you like to delete your account? This is a permanent change and can not be undone. " +
            "Subscriptions will not be cancelled upon account deletion.",
            "Yes, I am sure",
            "Cancel",
            onConfirm = { deleteAccount() }
        ).show()
    }

    private fun deleteAccount() {
        showProgress("Deleting Account...")
        FirebaseFunctions.getInstance()
            .getHttpsCallable("deleteUserData")
            .call()
            .addOnCompleteListener { task -> onDeleteComplete(task) }
    }

    /**
     * On failure only the progress is hidden; the screen stays open and shows no message.
     */
    private fun onDeleteComplete(task: Task<*>) {
        hideProgress()
        if (task.isSuccessful) {
            // finish() only schedules the close, so the showToast call below still runs.
            finishWithResult(false)
            showToast("Successfully deleted account")
        }
    }

    private fun finishWithResult(showToast: Boolean) {
        val data = Intent().apply {
            // Carries true for sign-out and false after deletion; both cases return RESULT_OK.
            putExtra("showToast", showToast)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Routes the up arrow through the same back dispatcher as the system back button.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
