/*
 * Exercises the PDF actions in the menu of the invoice and estimate editors under Robolectric.
 * editor() signs up a user and stores business details and a forwarding address. It then opens a
 * new document and gives it a client and two items through the same result path the picker screens
 * use. choose clicks a menu item, idles the main looper and returns the next started intent, which
 * each test unpacks. Generated PDFs are read back as text with PDFBox to check their content, and
 * printing goes through a shadowed PrintManager that records the job instead of printing.
 */
package com.velvilia.smartinvoice.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.invoice.BusinessDetails
import app.invoice.InvoiceClient
import app.invoice.InvoiceItem
import app.invoice.util.CurrencyFormats
import app.invoice.util.InvoicePreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.velvilia.smartinvoice.R
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The PDF jobs of an invoice or estimate editor's menu: preview, print, e-mail and share. */
@RunWith(RobolectricTestRunner::class)
class PdfActionsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A new document as the Home tab opens it, with a client and two items (one without description) picked. */
    private fun editor(type: Class<out BaseInvoiceActivity> = InvoiceActivity::class.java): BaseInvoiceActivity {
        // Signs the new user in, so currentUser's uid is ready for the business-details path.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@shop.example", "secret1")
        FirebaseDatabase.getInstance().reference.child("users/${FirebaseAuth.getInstance().currentUser!!.uid}/business_details")
            .setValue(BusinessDetails(businessName = "Shop Ltd"))
        // The forwarding address is expected later as the e-mail's CC.
        InvoicePreferences(context).setForwardEmail("me@shop.example")
        val editor = Robolectric.buildActivity(type).setup().get()
        ShadowLooper.idleMainLooper()
        // The click starts the client picker for a result, which the test answers itself with
        // RESULT_OK and the client under key_invoice_client.
        editor.addClientButton(View(editor))
        val client = InvoiceClient().apply { fullName = "Ann Client"; email = "ann@client.example"; clientKey = "c1" }
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(context.getString(R.string.key_invoice_client), client))
        editor.addItemOnClickButton(View(editor))
        // Nails has no description; rates of 2.5 and 10.0 make up the 12.50 that the preview looks
        // for.
        val items = arrayListOf(InvoiceItem("Nails", null, 2.5, 1), InvoiceItem("Paint", "Blue, two coats", 10.0, 1))
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(context.getString(R.string.key_invoice_items), items))
        // Drains the shadow's queue of started activities, so choose returns only what the menu
        // action itself starts.
        while (shadowOf(editor).nextStartedActivity != null) Unit
        // FileProvider keeps the roots it found in a static map, which outlives the files dir of an earlier test
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return editor
    }

    /**
     * Returns null when the action starts nothing, as when it shows a dialog first.
     */
    private fun choose(editor: Activity, action: Int): Intent? {
        shadowOf(editor).clickMenuItem(action)
        ShadowLooper.idleMainLooper()
        return shadowOf(editor).nextStartedActivity
    }

    /**
     * Extracts the PDF's text with PDFBox; use closes the document afterwards.
     */
    private fun text(pdf: File) = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }

    /**
     * The file name is the last segment of the shared URI.
     */
    private fun stream(send: Intent) = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment

    @Test
    fun previewWritesTheDocumentAndOpensThePreviewOnIt() {
        val intent = choose(editor(), R.id.action_preview)!!
        Robolectric.buildActivity(PdfPreviewActivity::class.java, intent).setup()
        // A toast here would mean the preview screen did not find the file in its intent.
        assertNull(ShadowToast.getTextOfLatestToast()) // the preview found the file under its key

        @Suppress("DEPRECATION")
        val text = text(intent.getSerializableExtra(context.getString(R.string.KEY_INVOICE_PDF_FILE)) as File)
        // The first document is named Invoice1, and the description line and the 12.50 total must
        // reach the page.
        for (part in listOf("Invoice1", "Shop Ltd", "Ann Client", "Nails", "Blue, two coats", "Balance Due", "12.50")) {
            assertTrue(part, part in text)
        }
    }

    @Test
    fun aNewSignatureIsOnThePdfAlsoAfterTheEditorIsRecreated() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@shop.example", "secret1")
        val first = Robolectric.buildActivity(InvoiceActivity::class.java).setup()
        first.get().findViewById<View>(R.id.dateSigned).performClick()
        // Result code 2 carries a new signature as SVG markup under "signatureSvg".
        shadowOf(first.get()).receiveResult(shadowOf(first.get()).nextStartedActivityForResult.intent, 2, Intent().putExtra("signatureSvg",
            "<svg xmlns='http://www.w3.org/2000/svg' width='240' height='60'><path d='M10 10 L200 50' stroke='black' stroke-width='4'/></svg>"))
        // recreated as Android does it: the same intent and the saved state
        val state = Bundle().also { first.saveInstanceState(it) }
        // The first instance is torn down before a second is built from its intent and the saved
        // bundle.
        first.pause().stop().destroy()
        val editor = Robolectric.buildActivity(InvoiceActivity::class.java, first.get().intent).setup(state).get()
        ShadowLooper.idleMainLooper()
        @Suppress("DEPRECATION")
        val pdf = choose(editor, R.id.action_preview)!!.getSerializableExtra(context.getString(R.string.pdf)) as File
        assertTrue(text(pdf), "Signed on" in text(pdf))
    }

    @Test
    fun aCurrencyTheCoreFontsLackIsWrittenInTheEmbeddedFont() {
        // Stores custom currency 4, which the assertion expects to print as the rupee sign.
        InvoicePreferences(context).setCustomCurrency(4)
        val editor = editor()
        CurrencyFormats.applyStoredCurrency(editor)
        try {
            @Suppress("DEPRECATION")
            val pdf = choose(editor, R.id.action_preview)!!.getSerializableExtra(context.getString(R.string.pdf)) as File
            assertTrue(text(pdf), "₹12.50" in text(pdf))
        } finally {
            // Resets the preference and reapplies it, so the currency choice does not carry into
            // later tests.
            InvoicePreferences(context).setCustomCurrency(0)
            CurrencyFormats.applyStoredCurrency(editor)
        }
    }

    @Implements(PrintManager::class)
    class RecordingPrintManager {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            printed = name to adapter
            return null
        }

        /**
         * Lives in the companion so the test can read what the click handed over after the action
         * returns.
         */
        companion object { var printed: Pair<String, PrintDocumentAdapter>? = null }
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class])
    fun printHandsThePdfToThePrintManager() {
        choose(editor(), R.id.print)
        val (name, adapter) = RecordingPrintManager.printed!!
        val copy = File(context.cacheDir, "printed.pdf")
        ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            // Drives the adapter's write into a file of its own, with a callback that does
            // nothing.
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        assertEquals("Invoice1.pdf", name)
        // The printed bytes must equal the generated file in filesDir with the job's name.
        assertArrayEquals(File(context.filesDir, name).readBytes(), copy.readBytes())
    }

    @Test
    fun emailOffersThePdfToTheClientWithACopyToTheForwardingAddress() {
        val editor = editor()
        // The first e-mail shows an explaining dialog instead of starting anything; its positive
        // button goes on to send.
        assertNull(choose(editor, R.id.email)) // the first e-mail explains itself first
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // The started intent wraps the send intent under EXTRA_INTENT.
        val send = shadowOf(editor).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("ann@client.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(listOf("me@shop.example"), send.getStringArrayExtra(Intent.EXTRA_CC)!!.toList())
        assertEquals("Shop Ltd Invoice", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue("Invoice" in send.getStringExtra(Intent.EXTRA_TEXT)!!)
        assertEquals("Invoice1.pdf", stream(send))
        // The editor finishes once the PDF has been handed over.
        assertTrue(editor.isFinishing)
    }

    @Test
    fun shareOffersTheEstimatesPdf() {
        val editor = editor(EstimateActivity::class.java)
        val send = choose(editor, R.id.shareLink)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        // An estimate's file is named Estimate1.pdf.
        assertEquals("Estimate1.pdf", stream(send))
        assertTrue(editor.isFinishing)
    }

    @Test
    fun aPdfThatCannotBeWrittenIsReportedAndNothingIsShared() {
        // The stored logo is not an image, so writing the PDF is expected to fail: a dialog
        // reports it, nothing is started and the editor stays open.
        InvoicePreferences(context).setLogo(File(context.filesDir, "logo.png").apply { writeText("not an image") }.path, "png")
        val editor = editor()
        assertNull(choose(editor, R.id.shareLink))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(editor.isFinishing)
    }

    @Test
    fun withoutAMailAppTheEditorStaysOpenToSaySo() {
        val editor = editor()
        // Starting an intent that no activity resolves now fails, as on a device without a mail
        // app.
        shadowOf(context).checkActivities(true)
        choose(editor, R.id.email)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The editor answers with a dialog titled with email_app_not_available.
        assertEquals(context.getString(R.string.email_app_not_available), shadowOf(ShadowDialog.getLatestDialog()).title)
        assertFalse(editor.isFinishing)
    }
}
