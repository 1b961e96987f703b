/*
 * Shows an invoice's signature either as a scaled preview image or as a drawing pad, and reports
 * the outcome to the caller through result codes. onCreate reads the intent, picks preview or pad,
 * then sets up the toolbar and the pad's buttons. The options menu later checks which view is
 * visible to decide whether edit and delete appear. showPreview and showSignaturePad are the only
 * switches between the two modes, and they keep the menu items, pad, buttons and image in step.
 * Saving returns code 2 with the pad's SVG, deleting removes the stored signature and returns code
 * 3, and a plain back press just finishes.
 */
package com.velvilia.smartinvoice.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import app.billing.BaseActivity
import com.velvilia.smartinvoice.R
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.invoice.Invoice
import app.invoice.store.SignatureStorage
import app.invoice.util.DialogHelper
import kotlin.math.roundToInt

class SignatureActivity : BaseActivity() {
    /**
     * Assigned in initFromIntent, so the delete action depends on onCreate having run that step
     * first.
     */
    private lateinit var signatureRepository: SignatureStorage
    /**
     * Stays null when the intent carries no usable invoice, which sends the screen straight to the
     * pad.
     */
    private var invoice: Invoice? = null

    /**
     * Enabled from the start, so every back press closes the activity. That includes the presses
     * dispatched in code after saving and deleting.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // Runs before setupToolbar so the preview or pad is already chosen and signatureRepository
        // exists before any menu handler can use it.
        initFromIntent()
        setupToolbar()
        setupButtonListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_signature, menu)
        // The menu comes after initFromIntent has chosen preview or pad: edit and delete only
        // show with the preview.
        val previewShown = findViewById<View>(R.id.preview_image).visibility == View.VISIBLE
        menu.findItem(R.id.action_edit).isVisible = previewShown
        menu.findItem(R.id.action_delete).isVisible = previewShown
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Sends the up arrow through the dispatcher so it ends in the same finish() as a
                // hardware back press.
                onBackPressedDispatcher.onBackPressed()
            }

            R.id.action_edit -> {
                // The confirm action only swaps the screen to the pad. A new signature reaches the
                // caller only by pressing save, which returns code 2.
                createConfirmDialog(
                    title = "Edit Signature?",
                    message = "Are you sure you want to edit your signature? Editing will delete your existing signature. This change is permanent.",
                    positiveText = "Edit",
                    negativeText = "Cancel",
                    onPositive = {
                        showSignaturePad()
                    }
                ).show()
            }

            R.id.action_delete -> {
                // On confirm, removes the stored signature under the invoice's key, sets result
                // code 3 and closes through the back dispatcher.
                createConfirmDialog(
                    title = "Delete signature?",
                    message = "Are you sure you want to delete your signature? This change is permanent.",
                    positiveText = "Delete",
                    negativeText = "Cancel",
                    onPositive = {
                        signatureRepository.deleteSignature(invoice?.invoiceKey)
                        setResult(3)
                        onBackPressedDispatcher.onBackPressed()
                    },
                ).show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Initialize the invoice and decide whether to show the preview of signature or draw a new one.
    private fun initFromIntent() {
        val intent = intent
        // On API 33 and later the typed getSerializableExtra is used. Older versions use the
        // untyped call with a safe cast, so an extra of the wrong type gives null.
        invoice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("invoiceModel", Invoice::class.java)
        } else {
            @Suppress("deprecation")
            intent.getSerializableExtra("invoiceModel") as? Invoice
        }
        val localSignature = intent.getStringExtra("signature")

        signatureRepository = SignatureStorage()
        // Preview images are scaled to 90% of screen width. For example, a 1080 px wide screen
        // gives 972 px.
        val previewWidth = (resources.displayMetrics.widthPixels.toDouble() * 0.9).toInt()

        // There are three cases. An invoice with no local SVG is downloaded, an invoice with a
        // local SVG is rendered directly, and no invoice always opens the pad even if a signature
        // string was passed.
        when {
            invoice != null && localSignature == null -> {
                showProgress()
                // The callback shows the preview when a bitmap arrives and falls back to the pad
                // when it is null. The spinner is hidden in both cases.
                signatureRepository.downloadScaledSignature(invoice!!, previewWidth) {
                    it?.let { bitmap ->
                        showPreview(bitmap as Bitmap)
                    } ?: showSignaturePad()
                    hideProgress()
                    it
                }
            }

            invoice != null && localSignature != null -> {
                // The local SVG is rendered synchronously, so no progress indicator is shown on
                // this path.
                val bitmap = signatureRepository.svgToScaledBitmap(localSignature, previewWidth)
                showPreview(bitmap)
            }

            else -> {
                showSignaturePad()
            }
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.signature_toolbar) as Toolbar
        toolbar.setTitle(R.string.signature)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * The toolbar menu may not exist yet when this runs. In that case the safe calls skip the item
     * updates, and onCreateOptionsMenu later sets them from preview_image's visibility.
     */
    private fun showPreview(bitmap: Bitmap) {
        (findViewById<View>(R.id.signature_toolbar) as? Toolbar)?.menu?.let { menu ->
            menu.findItem(R.id.action_edit)?.isVisible = true
            menu.findItem(R.id.action_delete)?.isVisible = true
        }
        findViewById<SignaturePad>(R.id.signature_pad).visibility = View.GONE
        findViewById<LinearLayoutCompat>(R.id.buttons_container).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.preview_image).apply {
            visibility = View.VISIBLE
            setImageBitmap(bitmap)
        }
    }

    private fun showSignaturePad() {
        (findViewById<View>(R.id.signature_toolbar) as? Toolbar)?.menu?.let { menu ->
            menu.findItem(R.id.action_edit)?.isVisible = false
            menu.findItem(R.id.action_delete)?.isVisible = false
        }
        findViewById<SignaturePad>(R.id.signature_pad).visibility = View.VISIBLE
        findViewById<LinearLayoutCompat>(R.id.buttons_container).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.preview_image).apply {
            visibility = View.GONE
            // Clearing the drawable drops the preview bitmap, so switching to edit leaves no stale
            // image behind the pad.
            setImageDrawable(null)
        }
    }

    private fun setupButtonListeners() {
        findViewById<AppCompatButton>(R.id.clearSignature).setOnClickListener {
            findViewById<SignaturePad>(R.id.signature_pad).clear()
        }

        findViewById<AppCompatButton>(R.id.saveSignature).setOnClickListener {
            val signaturePad = findViewById<SignaturePad>(R.id.signature_pad)
            // An empty pad only shows a toast and keeps the screen open, so no empty signature is
            // returned.
            if (signaturePad.isEmpty) {
                DialogHelper.showToast(
                    this,
                    getString(R.string.signature_pad_empty)
                )
            } else {
                // Result code 2 carries the drawn SVG under "signatureSvg". This screen does not
                // store it itself.
                setResult(
                    2,
                    Intent().putExtra("signatureSvg", signaturePad.signatureSvg)
                )
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    // Builds a confirmation dialog sized to 90% of the screen width.
    private fun createConfirmDialog(
        title: String = "",
        message: String = "",
        positiveText: String = "OK",
        negativeText: String = "",
        onPositive: () -> Unit,
        onCancel: (() -> Unit)? = null
    ) = MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveText) { _, _ -> onPositive() }
        .setOnCancelListener { onCancel?.invoke() }
        .setNegativeButton(negativeText) { _, _ -> onCancel?.invoke() }
        .create()
        .apply {
            // The size is changed on the created dialog's window before show(). If there is no
            // window, the dialog keeps its default size.
            window?.let { window ->
                window.attributes?.let {
                    it.height = WindowManager.LayoutParams.WRAP_CONTENT
                    it.width = (resources.displayMetrics.widthPixels * 0.9).roundToInt()
                }
            }
        }

    companion object
}
