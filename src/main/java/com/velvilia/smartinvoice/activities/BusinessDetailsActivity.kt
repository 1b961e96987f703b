/*
 * Lets the user edit the business details and saves them only when leaving with changes. onCreate
 * creates the repository and the email uploader, registers the back callback and launches
 * loadDetails. loadDetails fills the seven fields and keeps a copy of what the form then holds.
 * Every exit, the toolbar up arrow included, goes through that callback, which compares the copy
 * with the current fields and offers save or discard when they differ. Saving writes through the
 * repository and passes the email to the uploader.
 */
package com.velvilia.smartinvoice.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import app.billing.BaseActivity
import com.velvilia.smartinvoice.GoogleAnalyticsApp
import com.velvilia.smartinvoice.R
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.invoice.BusinessDetails
import app.invoice.store.BusinessDetailsRepository
import app.invoice.util.EmailUploader
import util.createDialog

class BusinessDetailsActivity : BaseActivity() {

    /**
     * Created in onCreate; loadDetails reads from it and saveDetails writes to it.
     */
    private lateinit var businessDetailsRepository: BusinessDetailsRepository
    /**
     * Declared nullable but set in onCreate, so saveEmail runs on every save.
     */
    private var contactSync: EmailUploader? = null
    /**
     * While null, onResume sends no hit.
     */
    private var tracker: Tracker? = null

    private lateinit var nameField: EditText
    private lateinit var address1Field: EditText
    private lateinit var address2Field: EditText
    private lateinit var address3Field: EditText
    private lateinit var emailField: EditText
    private lateinit var phoneField: EditText
    private lateinit var websiteField: EditText

    private var businessDetails = BusinessDetails()
    /**
     * True only while loadDetails' coroutine runs; the back handler then closes without asking,
     * since the fields are not filled yet.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_details)

        businessDetailsRepository = BusinessDetailsRepository()
        contactSync = EmailUploader()

        initAnalytics()
        setupToolbar()
        bindViews()
        // Registered before loading starts, so a back press during loading already reaches the
        // handler and sees loading as true.
        registerBackHandler()
        loadDetails()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.business_details_toolbar).apply {
            setSupportActionBar(this)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun initAnalytics() {
        tracker = (application as GoogleAnalyticsApp).getTracker()
    }

    private fun bindViews() {
        nameField = findViewById(R.id.company_name_field)
        address1Field = findViewById(R.id.company_address1_field)
        address2Field = findViewById(R.id.company_address2_field)
        address3Field = findViewById(R.id.company_address3_field)
        emailField = findViewById(R.id.company_email_field)
        phoneField = findViewById(R.id.company_phone_field)
        websiteField = findViewById(R.id.company_website_field)
    }

    private fun loadDetails() {
        // Runs on the main thread so the fields can be filled once getBusinessDetails() returns,
        // and stops when the screen is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            loading = true
            showProgress("Loading details ...")
            val details = businessDetailsRepository.getBusinessDetails(this@BusinessDetailsActivity)
            // setText needs the bound fields, which bindViews set earlier in onCreate.
            populateFields(details)
            hideProgress()
            loading = false
            // Assigned only after the fields are filled, as the form reads them (a stored null as
            // ""); until then businessDetails is a default instance.
            businessDetails = readFormFields()
        }
    }

    private fun populateFields(details: BusinessDetails) {
        nameField.setText(details.businessName)
        address1Field.setText(details.addressLine1)
        address2Field.setText(details.addressLine2)
        address3Field.setText(details.addressLine3)
        emailField.setText(details.email)
        phoneField.setText(details.phone)
        websiteField.setText(details.website)
    }

    /**
     * Called only from the dialog's save branch; no other exit saves anything.
     */
    private fun saveDetails(details: BusinessDetails) {
        businessDetailsRepository.saveBusinessDetails(this, details)
        contactSync?.saveEmail(details.email)
    }

    /**
     * Builds a new instance from the current text on each call, so empty fields become empty
     * strings, never null.
     */
    private fun readFormFields(): BusinessDetails = BusinessDetails().apply {
        businessName = nameField.text.toString()
        addressLine1 = address1Field.text.toString()
        addressLine2 = address2Field.text.toString()
        address3Field.text.toString().also { addressLine3 = it }
        email = emailField.text.toString()
        phone = phoneField.text.toString()
        website = websiteField.text.toString()
    }

    // Asks whether to save when the form differs from the loaded details
    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(this) {
            // The result rests on BusinessDetails' equals, since a new instance is compared with
            // the stored one.
            if (businessDetails != readFormFields() && !loading) {
                // Read before the dialog opens. The loaded details stay as they are, so if the
                // dialog closes without a choice, the next back press asks again.
                val editedDetails = readFormFields()
                this@BusinessDetailsActivity.createDialog(
                    "Discard Changes?",
                    "Do you want to save changes to your business details before exiting?",
                    "Save", "Discard",
                    { finish() },
                    {
                        saveDetails(editedDetails)
                        finish()
                    }
                ).show()
            } else {
                // No change, or still loading: the screen closes without a prompt, because this
                // callback takes over the default back behavior.
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        // Sends the up arrow through the back callback so it gets the same unsaved-changes check.
        onBackPressedDispatcher.onBackPressed()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Sends a screen-view hit on each resume, including returns from other screens.
        tracker?.apply {
            setScreenName("BusinessDetailsActivity")
            send(HitBuilders.ScreenViewBuilder().build())
        }
    }
}
