/*
 * Sends an already written PDF of a document to the print service. print rebuilds the file name
 * from the document type and number and returns a failure result when that file is missing.
 * Otherwise it starts a job whose adapter reports the file as one finished document and copies it
 * out unchanged.
 */
package app.invoice.util

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import app.invoice.Invoice
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.results.DialogResult
import java.io.File
import java.io.FileOutputStream

/**
 * Hands the PDF that InvoicePdfCreator has just written for the document to Android's print
 * service.
 */
class PdfPrinter(private val context: Context) {

    fun print(invoice: Invoice): DialogResult {
        val label = context.getString(if (invoice.docType == Invoice.DOCTYPE_INVOICE) R.string.invoice else R.string.pdf_label_estimate)
        // The name must match what InvoicePdfCreator wrote: for a label of Invoice and number 12,
        // it looks for Invoice12.pdf in the app's files directory.
        val file = File(context.filesDir, "$label${invoice.invoiceNumber}.pdf")
        if (!file.exists()) {
            // Code 1 marks the missing file; the result carries a title and a message for
            // DialogResult.show.
            return DialogResult(context, false, 1, userMessageTitle = context.getString(R.string.file_not_found),
                    userMessage = context.getString(R.string.invoice_save_failed))
        }
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(file.name, object : PrintDocumentAdapter() {
            override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?,
                                  cancellationSignal: CancellationSignal?, callback: LayoutResultCallback,
                                  extras: Bundle?) {
                if (cancellationSignal?.isCanceled == true) {
                    callback.onLayoutCancelled()
                } else {
                    callback.onLayoutFinished(PrintDocumentInfo.Builder(file.name)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
                }
            }

            override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor,
                                 cancellationSignal: CancellationSignal?, callback: WriteResultCallback) {
                // The whole file is copied whatever pages were asked for, and ALL_PAGES is
                // reported to match.
                file.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }, null)
        // Success means only that the job was handed over; printing itself goes on after this
        // returns.
        return DialogResult(context, true)
    }
}
