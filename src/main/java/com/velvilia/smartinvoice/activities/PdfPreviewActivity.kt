/*
 * Shows a PDF file passed in through the launching intent and keeps a page counter in step with
 * it. onCreate sets up the tracker and the toolbar, then loadPdf reads the File extra keyed by the
 * KEY_INVOICE_PDF_FILE string. It loads that file into PDFView with horizontal swiping from page 0
 * and registers this activity as the page listener. onPageChanged then rewrites the indicator on
 * every page change. When the file is missing, only a toast appears.
 */
package com.velvilia.smartinvoice.activities

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.velvilia.smartinvoice.GoogleAnalyticsApp
import com.velvilia.smartinvoice.R
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import java.io.File

/** Displays a PDF rendered with [PDFView] and follows page changes through [OnPageChangeListener]. */
class PdfPreviewActivity : AppCompatActivity(), OnPageChangeListener {
    /**
     * These fields stay null until onCreate fills them, which is why later uses go through safe
     * calls.
     */
    private var toolbar: Toolbar? = null
    private var pdfView: PDFView? = null
    private var pdfFile: File? = null
    private var tracker: Tracker? = null
    private var pageIndicator: AppCompatTextView? = null

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar_pdf)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupTracker() {
        val application = application as GoogleAnalyticsApp
        tracker = application.getTracker()
    }

    private fun loadPdf() {
        pdfView = findViewById(R.id.pdfView)
        pageIndicator = findViewById(R.id.pageIndicator)

        val file = getPdfFileFromIntent()
        pdfFile = file

        // Display the document if not null
        if (file != null) {
            // Every call is a safe call, so a layout without a pdfView view skips loading without
            // any error.
            pdfView
                ?.fromFile(file)
                ?.swipeHorizontal(true)
                ?.enableDoubletap(true)
                ?.enableAnnotationRendering(true)
                ?.defaultPage(0)
                ?.onPageChange(this)
                ?.load()
        } else {
            Toast.makeText(
                this,
                getString(R.string.error_pdf_document_not_found),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun getPdfFileFromIntent(): File? {
        val intent = intent ?: return null
        // Extra data
        val pdfFileExtra = resources.getString(R.string.KEY_INVOICE_PDF_FILE)
        // API 33 added the typed getSerializableExtra. Older versions use the untyped form with a
        // safe cast, so a missing or non-File extra gives null on every version.
        return if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra(pdfFileExtra, File::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(pdfFileExtra) as? File
        }
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
        // page is zero-based, so the first page of a 5-page file shows "Page 1/5".
        pageIndicator?.text = ("Page " + (page + 1) + "/" + pageCount)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_preview)

        setupTracker()
        setupToolbar()
        loadPdf()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // One screen view is sent per resume, and the safe calls skip this when no tracker was
        // set.
        tracker?.setScreenName("PdfPreviewActivity")
        tracker?.send(HitBuilders.ScreenViewBuilder().build())
    }
}
