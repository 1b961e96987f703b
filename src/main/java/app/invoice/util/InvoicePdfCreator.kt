/*
 * Builds an invoice or estimate PDF for one invoice with the PDFjet library, writes it to the
 * app's private files, and then previews, prints, emails or shares it. Each public action goes
 * through runAction, which regenerates the file via generatePdf and writePdf before calling the
 * per-action method, so every action works on current data. Layout in writePdf depends on the
 * cursorY, pageNumber, maxFooterY and rightColumnX fields, which drawSignatureBlock also reads and
 * advances, so the drawing steps must run in the order written. The preview, share and email
 * methods rebuild the file name that generatePdf wrote, and they fail with a message when that
 * file is absent. Showing the progress dialog casts the context to AppCompatActivity, and
 * finishing casts it to Activity.
 */
package app.invoice.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.PdfPreviewActivity
import app.invoice.BusinessDetails
import app.invoice.Invoice
import app.invoice.InvoiceClient
import app.invoice.InvoiceItem
import com.velvilia.smartinvoice.dialogs.ProgressDialog
import com.velvilia.smartinvoice.results.DialogResult
import com.pdfjet.Align
import com.pdfjet.Box
import com.pdfjet.CoreFont
import com.pdfjet.Font
import com.pdfjet.Image
import com.pdfjet.ImageType
import com.pdfjet.PDF
import com.pdfjet.Page
import com.pdfjet.Paragraph
import com.pdfjet.TextColumn
import com.pdfjet.TextLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pdfjet.A4
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Random

/**
 * Holds one invoice's data for its lifetime. businessInfo is taken from invoiceModel at the start
 * of each action, while settings-derived fields such as dateFormat and accentColor are fixed at
 * construction. When signature is null, no signature block is drawn.
 */
class InvoicePdfCreator(
        val context: Context,
        private val settings: InvoicePreferences,
        val invoiceModel: Invoice,
        private val client: InvoiceClient,
        private val items: List<InvoiceItem>,
        private val signature: Bitmap?
) {

    /**
     * Built once from the user's pattern in settings and reused for the created, due and signed
     * dates.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat(settings.dateFormat)
    /**
     * Set by showProgressDialog; dismissProgressLater finds the dialog by progressTag through the
     * fragment manager, not through this field.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * showProgressDialog and dismissProgressLater both use this tag, so the lookup only finds the
     * dialog while the two share this value.
     */
    private val progressTag = "PROGRESS_TAG"
    /**
     * This is incremented for every new page, and set back to 1 for each PDF written.
     */
    private var pageNumber = 1
    /**
     * Upper bound, in PDF units, for the logo's larger side; see the scaling step in writePdf.
     */
    private val maxImageSize = 140.0
    private val accentColor = settings.invoiceColor
    /**
     * Mixes the accent 20% toward 0, so each channel keeps 80% with the fraction dropped: a
     * channel of 204 becomes 163. Used for the thin strip at the page bottom under the bank
     * details.
     */
    private val lightColor = ColorUtils.blendARGB(accentColor, 0, 0.2f)
    /**
     * Fill for even-indexed item rows; odd rows are white, which gives the table its alternating
     * stripes.
     */
    private val stripeColor = 0xEEEEEE
    /**
     * Current vertical position on the current page, with y growing down the page. writePdf and
     * drawSignatureBlock both advance it, so its value when drawSignatureBlock runs decides where
     * the signature lands.
     */
    private var cursorY = 0.0
    /**
     * Lowest bottom edge of the business and client blocks; the item table starts 25 below it.
     */
    private var maxFooterY = 0.0
    /**
     * Left edge of the totals column. writePdf sets it to 350 before drawSignatureBlock reads it
     * to place the signature 100 further right.
     */
    private var rightColumnX = 0.0
    /**
     * These four codes are only compared in runAction's when to choose the action; they are not
     * passed to any activity.
     */
    private val previewRequestCode = 1001
    private val printRequestCode = 1002
    private val sendRequestCode = 1003
    private val shareRequestCode = 1004
    /**
     * Refreshed from invoiceModel at the start of every runAction. writePdf and emailPdf read it,
     * and any null or empty field is left out of the PDF.
     */
    private var businessInfo: BusinessDetails? = null
    /**
     * The PDF goes to the app's private files. This is checked once at construction, not again
     * for each action.
     */
    private val storageMounted = context.filesDir.canWrite()


    /**
     * Each public action launches work on the main dispatcher and returns at once; the outcome
     * appears as a dialog rather than as a return value.
     */
    fun onPreview() = runAction(previewRequestCode)

    fun onPrint() = runAction(printRequestCode)

    fun onSend() = runAction(sendRequestCode)

    fun onShare() = runAction(shareRequestCode)

    /**
     * Only DOCTYPE_INVOICE gets the invoice label; any other docType is labeled an estimate. This
     * label starts every file name, the title and the share subject.
     */
    private fun getDocumentType() =
            if (invoiceModel.docType == Invoice.DOCTYPE_INVOICE) context.getString(R.string.invoice) else context.getString(
                    R.string.pdf_label_estimate
            )

    /**
     * Opens the existing file in PdfPreviewActivity without generating it, relying on runAction
     * having just written it.
     */
    private fun previewPdf(): DialogResult {
        // Must match the name generatePdf writes; if the pattern changes in one place only,
        // preview, share or email report the file as missing. For example, the label "Invoice" and
        // number 42 give "Invoice42.pdf".
        val fileName = "${getDocumentType()}${invoiceModel.invoiceNumber}.pdf"
        val file = File("${context.filesDir.absolutePath}", fileName)

        return if (file.exists()) {
            val intent = Intent(context, PdfPreviewActivity::class.java)
            // The File itself goes in the extra, keyed by the pdf string resource, so
            // PdfPreviewActivity has to read it with that same key.
            intent.putExtra(context.getString(R.string.pdf), file)
            context.startActivity(intent)

            DialogResult(context, true)
        } else {
            DialogResult(
                    context,
                    false,
                    1,
                    userMessageTitle = context.getString(R.string.pdf_preview_unavailable),
                    userMessage = context.getString(R.string.pdf_save_then_preview)
            )
        }

    }

    /**
     * Hands the invoice model, not the written file, to PdfPrinter and passes its result back
     * unchanged to runAction.
     */
    private fun printPdf(): DialogResult {
        return PdfPrinter(context).print(invoiceModel)
    }

    /**
     * Sends the written file through a chooser as application/pdf, with a subject but no
     * recipients.
     */
    private fun sharePdf(): DialogResult {
        val fileName = "${getDocumentType()}${invoiceModel.invoiceNumber}.pdf"
        val file = File("${context.filesDir.absolutePath}", fileName)

        return if (file.exists()) {
            // The authority string must match a FileProvider declared in the manifest, and the
            // file must lie in a directory that provider exposes, or getUriForFile throws.
            val contentUri = FileProvider.getUriForFile(context,
                    "com.velvilia.smartinvoice.providers.GenericFileProvider", file)

            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                // The subject joins the label and number with no space, giving "Invoice42" for the
                // example above.
                putExtra(Intent.EXTRA_SUBJECT, getDocumentType() + invoiceModel.invoiceNumber)
            }

            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_pdf_to)))

            // Success is reported as soon as the chooser starts; whether the user completes the
            // share is not tracked.
            DialogResult(context, true)
        } else {
            DialogResult(
                    context,
                    false,
                    1,
                    userMessageTitle = context.getString(R.string.pdf_share_unavailable),
                    userMessage = context.getString(R.string.pdf_save_then_share)
            )
        }
    }


    /**
     * Uses the same file check as sharePdf, but addresses the mail to the client, copies
     * settings.forwardEmail, and adds a randomly chosen body from buildEmailBody.
     */
    private fun emailPdf(): DialogResult {
        val fileName = "${getDocumentType()}${invoiceModel.invoiceNumber}.pdf"
        val file = File("${context.filesDir.absolutePath}", fileName)

        return if (file.exists()) {
            val contentUri = FileProvider.getUriForFile(context,
                    "com.velvilia.smartinvoice.providers.GenericFileProvider", file)

            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(client.email))
                putExtra(Intent.EXTRA_CC, arrayOf(settings.forwardEmail))
                // With no business name, orEmpty and trim leave only the document label, e.g.
                // "Invoice" instead of " Invoice".
                putExtra(Intent.EXTRA_SUBJECT, "${businessInfo?.businessName.orEmpty()} ${getDocumentType()}".trim())
                putExtra(Intent.EXTRA_TEXT, buildEmailBody(invoiceModel.docType))
                putExtra(Intent.EXTRA_STREAM, contentUri)

                // This second assignment replaces the earlier text/plain type, so message/rfc822
                // is the type the chooser matches against.
                type = "message/rfc822"

                // No app can handle the chooser: report it instead of crashing
                try {
                    context.startActivity(Intent.createChooser(this, "Send mail"))
                } catch (anf: ActivityNotFoundException) {
                    // Because apply is inline, this return leaves emailPdf itself, not just the
                    // apply block, and the success result below is skipped.
                    return DialogResult(
                            context,
                            false,
                            1,
                            userMessageTitle = context.getString(R.string.email_app_not_available),
                            userMessage = context.getString(R.string.email_app_not_available_help)
                    )
                }
            }

            DialogResult(context, true)

        } else {
            DialogResult(
                    context,
                    false,
                    1,
                    userMessageTitle = context.getString(R.string.pdf_not_available_email),
                    userMessage = context.getString(R.string.pdf_save_then_email)
            )
        }
    }

    /**
     * Switches to the main dispatcher because fragments must be shown on the main thread;
     * runAction does not use the returned dialog.
     */
    private suspend fun showProgressDialog(tag: String): ProgressDialog {
        return withContext(Dispatchers.Main) {
            val pd = ProgressDialog().apply {
                setMessage(tag)
            }

            progressDialog = pd
            // Throws ClassCastException when the context is not an AppCompatActivity.
            pd.show((context as AppCompatActivity).supportFragmentManager, progressTag)
            pd
        }
    }

    /**
     * Greedily packs whitespace-separated words into lines of at most maxLength characters, joined
     * by single spaces; a word longer than maxLength gets a line of its own and is not cut. With
     * maxLength 10 and "aa bbb cccc dd", "aa bbb" is 6 long and adding " cccc" would make 11, so
     * the result is ["aa bbb", "cccc dd"].
     */
    private fun splitIntoChunks(maxLength: Int, string: String): List<String> {
        val strings = ArrayList<String>()
        // A run of spaces and line breaks counts as one separator. A leading separator yields an
        // empty first word, which appends nothing because the chunk is still empty.
        val words = Regex("( |\n|\r|\n\r)+").split(string)
        val chunk = StringBuilder()
        words.forEach {
            if (chunk.isNotEmpty() && chunk.length + 1 + it.length > maxLength) {
                strings.add(chunk.toString())
                chunk.clear()
            }
            if (chunk.isNotEmpty()) chunk.append(' ')
            chunk.append(it)
        }
        // Input that is empty or only whitespace never fills the chunk, so the result is an empty
        // list.
        if (chunk.isNotEmpty()) strings.add(chunk.toString())
        return strings
    }


    /**
     * Writes the PDF into the app's private files and returns the result to show.
     */
    private fun generatePdf(): DialogResult {
        // Holds either writePdf's result or a failure built from a caught exception; this is what
        // the caller shows.
        var dialog: DialogResult

        // Checked before the file is opened, so an unwritable directory yields a storage message
        // instead of an exception.
        if (!storageMounted)
            return DialogResult(context,
                    false,
                    1,
                    userMessageTitle = context.getString(R.string.storage_not_available),
                    userMessage = context.getString(R.string.storage_unavailable))


        try {
            val pdfFileName = "${getDocumentType()}${invoiceModel.invoiceNumber}.pdf"

            // MODE_PRIVATE replaces any earlier file of the same name, so each action overwrites
            // the previous PDF.
            val pdfFileStream = context.openFileOutput(pdfFileName, Context.MODE_PRIVATE)

            // use closes the stream whether writePdf returns or throws. writePdf reports logo
            // failures as results; other exceptions reach the catches below.
            dialog = pdfFileStream.use {
                writePdf(it)
            }


        } catch (ex: FileNotFoundException) {
            // A file that cannot be opened gets its own title, and the stack trace goes into the
            // detail for display.
            dialog = DialogResult(
                    context,
                    false,
                    2,
                    userMessageTitle = context.getString(R.string.file_not_found),
                    userMessage = context.getString(R.string.invoice_save_failed),
                    userMessageDetail = Log.getStackTraceString(ex)
            )
        } catch (ex: Exception) {
            // Any other exception, including failures in writePdf's drawing code, becomes a result
            // here instead of propagating to runAction.
            dialog = DialogResult(
                    context,
                    false,
                    2,
                    userMessageTitle = context.getString(R.string.invalid_operation),
                    userMessage = context.getString(R.string.invoice_save_failed),
                    userMessageDetail = Log.getStackTraceString(ex)
            )
        }

        return dialog
    }


    /**
     * Lays out A4 portrait pages from top to bottom: logo, title and dates, business and client
     * blocks, item table, notes and totals, optional signature, and optional bank-details footer.
     * It returns early with a failure result when the logo cannot be loaded; other exceptions
     * propagate to generatePdf.
     */
    private fun writePdf(pdfFileStream: FileOutputStream): DialogResult {
        val writer = PDF(pdfFileStream)
        var page = Page(writer, A4.PORTRAIT)
        // Reset here because the field persists between actions on the same instance, and the
        // first page label must read 1.
        pageNumber = 1

        val regularCoreFont = CoreFont.HELVETICA
        val boldCoreFont = CoreFont.HELVETICA_BOLD

        //Document title
        val textDocTitle = Font(writer, regularCoreFont)
        textDocTitle.setSize(16f)

        //Creation and due dates
        val textDates = Font(writer, regularCoreFont)
        textDates.setSize(8f)

        //Billed From & Billed To labels
        val textBilled = Font(writer, regularCoreFont)
        textBilled.setSize(8f)

        //Business and client names
        val textInfoBusiness = Font(writer, boldCoreFont)
        textInfoBusiness.setSize(13f)

        //All business and client details other than the name share this font,
        //only the color changes
        val textInfoBasic = Font(writer, regularCoreFont)
        textInfoBasic.setSize(10f)

        //Table Headers
        val tableHeaderBold = Font(writer, boldCoreFont)
        tableHeaderBold.setSize(9f)

        //These currency symbols need the embedded Source Sans Pro fonts
        //from the .otf.stream assets instead of the core fonts

        val tableTextBold: Font
        val tableTextRegular: Font

        val currency = settings.currencyUnicode
        // Only the two table fonts change; titles, dates and the business and client blocks keep
        // the core fonts in either case.
        val useEmbeddedFonts = currency == "₦" || currency == "€" || currency == "₱" || currency == "₹"

        if (useEmbeddedFonts) {
            var stream: InputStream = context.assets.open("fonts/SourceSansPro-Bold.otf.stream")
            tableTextBold = Font(writer, stream, true)
            // These sizes, 12 bold and 9 regular, match the core-font branch, so spacing does not
            // depend on which branch ran.
            tableTextBold.setSize(12f)
            stream.close()

            stream = context.assets.open("fonts/SourceSansPro-Regular.otf.stream")
            tableTextRegular = Font(writer, stream, true)
            tableTextRegular.setSize(9f)
            stream.close()
        } else {
            tableTextBold = Font(writer, boldCoreFont)
            tableTextBold.setSize(12f)

            tableTextRegular = Font(writer, regularCoreFont)
            tableTextRegular.setSize(9f)
        }

        //Logo, scaled down so its larger side fits maxImageSize
        try {
            // The setting is used as a file path, wrapped as a file Uri and opened through the
            // content resolver; a null or empty value skips the logo.
            val logoPath = settings.logoUri
            if (!logoPath.isNullOrEmpty()) {
                val logo = Uri.fromFile(File(logoPath))
                val pdfImage = Image(writer,
                        BufferedInputStream(context.contentResolver.openInputStream(logo)),
                        settings.logoFormat)

                // Only images wider or taller than maxImageSize are scaled; smaller logos keep
                // their size.
                if (pdfImage.width > maxImageSize ||
                        pdfImage.height > maxImageSize) {
                    val largestSide = if (pdfImage.width >= pdfImage.height) pdfImage.width else pdfImage.height

                    // Scaling by maxImageSize over the larger side keeps the aspect ratio: a 280
                    // by 200 logo is scaled by 0.5 to 140 by 100.
                    pdfImage.scaleBy(maxImageSize / largestSide)
                }

                // A logo at most 140 wide placed at x 40 ends by x 180, left of the business block
                // at x 220.
                pdfImage.setLocation(40f, 70f)
                pdfImage.drawOn(page)
            }
        } catch (ex: FileNotFoundException) {
            // A missing logo file aborts the whole PDF with a bare failure result that carries no
            // message text.
            return DialogResult(context, false, 4)
        } catch (ex: Exception) {
            return DialogResult(
                    context,
                    false,
                    2,
                    userMessageTitle = context.getString(R.string.invalid_operation),
                    userMessage = context.getString(R.string.invoice_save_failed),
                    userMessageDetail = Log.getStackTraceString(ex)
            )
        }

        val invoiceType = TextLine(
                textDocTitle,
                getDocumentType() + invoiceModel.invoiceNumber
        ).setColor(0)
        // Centers the title horizontally by subtracting half its measured width from the page
        // center, 50 down from the top.
        invoiceType.setLocation(
                page.width / 2f - invoiceType.width / 2f,
                50f
        )

        invoiceType.drawOn(page)

        // The created-date line is the document label plus the date_draw text, centered the same
        // way at y 75.
        val dateCreated = TextLine(
                textDates,
                getDocumentType() + context.getString(R.string.date_draw) + dateFormat.format(invoiceModel.dateCreated)
        ).setColor(0xA9A9A9)
        dateCreated.setLocation(
                page.width / 2f - dateCreated.width / 2f,
                75f
        )

        dateCreated.drawOn(page)

        //Invoice Due Date
        if (invoiceModel.docType == Invoice.DOCTYPE_INVOICE) {
            // Only invoices get a due-date line at y 90; estimates leave that space empty.
            val dateDue = TextLine(
                    textDates,
                    context.getString(R.string.due_date) + dateFormat.format(invoiceModel.dateDue)
            ).setColor(0xA9A9A9)
            dateDue.setPosition(
                    page.width / 2f - dateDue.width / 2f,
                    90f
            )

            dateDue.drawOn(page)
        }

        //Business Information
        val blockBusiness = TextColumn()
        blockBusiness.setSpaceBetweenLines(2f)
        blockBusiness.setSpaceBetweenParagraphs(4f)
        // Section labels sit at y 110, ten above their blocks at 120. The business block is at x
        // 220 and the client block at x 390, each 150 wide.
        val billedFrom = TextLine(textBilled, context.getString(R.string.bill_from_title))
                .setColor(0xA9A9A9)
        billedFrom.setLocation(220f, 110f)
        billedFrom.drawOn(page)
        // Each field becomes a paragraph only when non-empty, so missing lines collapse instead of
        // leaving gaps. The name is bold in the accent color; the other fields are gray.
        if (!businessInfo?.businessName.isNullOrEmpty()) blockBusiness.addParagraph(Paragraph(
                TextLine(textInfoBusiness, businessInfo?.businessName)
                        .setColor(accentColor)))
        if (!businessInfo?.addressLine1.isNullOrEmpty()) blockBusiness.addParagraph(Paragraph(
                TextLine(textInfoBasic, businessInfo?.addressLine1).setColor(0x696969)))
        if (!businessInfo?.addressLine2.isNullOrEmpty()) blockBusiness.addParagraph(Paragraph(
                TextLine(textInfoBasic, businessInfo?.addressLine2).setColor(0x696969)))
        if (!businessInfo?.addressLine3.isNullOrEmpty()) blockBusiness.addParagraph(Paragraph(
                TextLine(textInfoBasic, businessInfo?.addressLine3).setColor(0x696969)))
        if (!businessInfo?.phone.isNullOrEmpty()) blockBusiness.addParagraph(Paragraph(
                TextLine(textInfoBasic, businessInfo?.phone).setColor(0x696969)))
        if (!businessInfo?.website.isNullOrEmpty()) blockBusiness.addParagraph(Paragraph(
                TextLine(textInfoBasic, businessInfo?.website).setColor(0x696969)))
        if (!businessInfo?.email.isNullOrEmpty()) blockBusiness.addParagraph(Paragraph(
                TextLine(textInfoBasic, businessInfo?.email).setColor(0x696969)))
        blockBusiness.setWidth(150f)
        blockBusiness.setLocation(220f, 120f)
        // drawOn returns the block's end point, and index 1 is its bottom y, which is kept as the
        // starting point for the table.
        blockBusiness.drawOn(page)?.let { maxFooterY = it[1].toDouble() }

        //Client Information
        val blockClient = TextColumn()
        blockClient.setSpaceBetweenLines(2f)
        blockClient.setSpaceBetweenParagraphs(4f)
        val billedTo = TextLine(textBilled, context.getString(R.string.bill_to_title))
                .setColor(0xA9A9A9)
        billedTo.setLocation(390f, 110f)
        billedTo.drawOn(page)

        if (!client.fullName.isNullOrEmpty()) blockClient.addParagraph(Paragraph(TextLine(
                textInfoBusiness, client.fullName).setColor(accentColor)))
        if (!client.address1.isNullOrEmpty()) blockClient.addParagraph(Paragraph(TextLine(textInfoBasic,
                                                                                           client.address1)
                                                                                          .setColor(0x696969)))
        if (!client.address2.isNullOrEmpty()) blockClient.addParagraph(Paragraph(TextLine(textInfoBasic,
                                                                                           client.address2)
                                                                                          .setColor(0x696969)))
        if (!client.address3.isNullOrEmpty()) blockClient.addParagraph(Paragraph(TextLine(textInfoBasic,
                                                                                           client.address3)
                                                                                          .setColor(0x696969)))
        if (!client.phone.isNullOrEmpty()) blockClient.addParagraph(Paragraph(TextLine(textInfoBasic,
                                                                                        client.phone).setColor(0x696969)))
        if (!client.email.isNullOrEmpty()) blockClient.addParagraph(Paragraph(TextLine(textInfoBasic,
                                                                                        client.email).setColor(0x696969)))
        blockClient.setWidth(150f)
        blockClient.setLocation(390f, 120f)
        // Keeps the lower of the two bottoms, so the table clears whichever block is taller.
        blockClient.drawOn(page)?.let { if (maxFooterY < it[1]) maxFooterY = it[1].toDouble() }

        // The table starts 25 below the lower block but never above 245: bottoms of 210 and 230
        // give 255, while bottoms of 180 give 245.
        cursorY = maxFooterY + 25
        if (cursorY < 245.0) cursorY = 245.0

        //Table header
        val tableMargin = 80f

        // This Box is reused for the header bar, every row background and the bank-details bars;
        // position, size and color are reset each time, and the fill flag set here stays on.
        val rect = Box()
        rect.setPosition(40.0, cursorY)
        // The 80 margin is 40 on each side, matching the x of 40.
        rect.setSize(page.width - tableMargin, 26f)
        rect.setColor(accentColor)
        rect.setFillShape(true)
        rect.drawOn(page)

        // Moves to the header text baseline, 17 into the 26-high bar; the later +9 brings the
        // total to 26, so the first row starts right below the bar.
        cursorY += 17

        val tableHeaderDesc = TextLine(tableHeaderBold, context.getString(R.string.invoice_item_title))
        tableHeaderDesc.setColor(0xFFFFFF)
        tableHeaderDesc.setPosition(50.0, cursorY)
        tableHeaderDesc.drawOn(page)

        // The header x positions 305, 400 and 470 are reused for each row's rate, quantity and
        // amount.
        val tableHeaderRate = TextLine(tableHeaderBold, context.getString(R.string.rate))
        tableHeaderRate.setColor(0xFFFFFF)
        tableHeaderRate.setPosition(305.0, cursorY)
        tableHeaderRate.drawOn(page)

        val tableHeaderQuantity = TextLine(tableHeaderBold, context.getString(R.string.quantity_draw))
        tableHeaderQuantity.setColor(0xFFFFFF)
        tableHeaderQuantity.setPosition(400.0, cursorY)
        tableHeaderQuantity.drawOn(page)

        val tableHeaderAmount = TextLine(tableHeaderBold, context.getString(R.string.amount))
        tableHeaderAmount.setColor(0xFFFFFF)
        tableHeaderAmount.setPosition(470.0, cursorY)
        tableHeaderAmount.drawOn(page)

        cursorY += 9

        //Fill Table w/ Items
        var itemIndex = 0
        // The page break is checked before each row: once cursorY is past 500, the current page
        // gets its page label and a new page starts at 90. The check uses only where the previous
        // row ended.
        items.forEachIndexed { _, item ->

            if (cursorY > 500) {
                val tableIndex = TextLine(tableTextRegular, context.getString(R.string.page_draw) + "${pageNumber}")
                tableIndex.setColor(0x696969)
                tableIndex.setLocation(40f, 50f)
                tableIndex.drawOn(page)

                // pageNumber is shared with drawSignatureBlock, which continues the count if it
                // adds a page.
                pageNumber++
                page = Page(writer, A4.PORTRAIT)
                cursorY = 90.0
            }

            // Builds and draws the item's left cell and row background, and yields the row height
            // used to advance cursorY.
            val rowHeight = run {
                val block = TextColumn()
                block.setSpaceBetweenLines(2f)
                block.setSpaceBetweenParagraphs(4f)

                val textItemTitle = TextLine(tableTextRegular, "${item.title}")
                textItemTitle.setColor(0x696969)
                block.addParagraph(Paragraph(textItemTitle))

                // The description is wrapped by splitIntoChunks, with the header text's width
                // converted to Int as its character limit, and the pieces are joined with line
                // breaks.
                val elementWidth = tableHeaderDesc.width.toInt()
                val textItemDesc = TextLine(tableTextRegular,
                        splitIntoChunks(elementWidth, item.description ?: "").joinToString("\n"))
                textItemDesc.setColor(0x696969)
                block.addParagraph(Paragraph(textItemDesc))

                block.setWidth(200f)
                block.setPosition(50.0, cursorY + 7)

                // Calculate item background height, description is not obligatory
                val backgroundHeight = if (!item.description.isNullOrEmpty()) {
                    15 + block.size.height
                } else block.size.height

                // The background is drawn before the text block, so the text lands on top of it.
                rect.setPosition(40.0, cursorY)

                // itemIndex counts from 0, so the first row gets stripeColor and the second is
                // white.
                if (itemIndex % 2 == 0) {
                    rect.setColor(stripeColor)
                } else rect.setColor(0xFFFFFF)

                // The row width, page.width minus 80, matches the header bar.
                rect.setSize(page.width - 80.0, backgroundHeight.toDouble())
                rect.drawOn(page)

                block.setWidth(200f)
                block.setPosition(50.0, cursorY + 7)
                block.drawOn(page)
                itemIndex++
                backgroundHeight.toDouble()
            }

            run {
                // A non-taxable item's rate gets a leading asterisk; taxable items show the plain
                // formatted rate.
                val vatRateTxt = (if (item.isTaxable) "" else "*") + CurrencyFormats.formatCurrency(item.rate)
                val textVatRate = TextLine(tableTextRegular, vatRateTxt)
                textVatRate.setColor(0x696969)
                textVatRate.setPosition(305.0, cursorY + 15)
                textVatRate.drawOn(page)
            }

            run {
                val textQuantity = TextLine(tableTextRegular, "${CurrencyFormats.formatDecimal(item.quantity)}")
                textQuantity.setColor(0x696969)
                textQuantity.setPosition(400.0, cursorY + 15)
                textQuantity.drawOn(page)
            }

            run {
                // The amount is computed here as rate times quantity, so a rate of 12.5 and
                // quantity 4 print 50.
                val textAmount = TextLine(tableTextRegular,
                        CurrencyFormats.formatCurrency(item.rate * item.quantity))
                textAmount.setColor(0x696969)
                textAmount.setPosition(470.0, cursorY + 15)
                textAmount.drawOn(page)
            }

            // Advances by the background height, so the next row begins where this row's stripe
            // ends.
            cursorY += rowHeight
        }

        // Labels the last table page; earlier pages were labeled at the break above, all at x 40
        // and y 50.
        val tableFooterIndex = TextLine(tableTextRegular, context.getString(R.string.page_draw) + "${pageNumber}")
        tableFooterIndex.setColor(0x696969)
        tableFooterIndex.setLocation(40f, 50f)
        tableFooterIndex.drawOn(page)

        // Leaves 50 below the table, then starts a new page when less than 150 would remain. On an
        // 842-high A4 page, a table ending at 700 moves to 750, and 750 plus 150 exceeds 842.
        cursorY += 50

        if (cursorY + 150.0 > page.height) {
            pageNumber++
            page = Page(writer, A4.PORTRAIT)
            cursorY = 90.0
        }

        //Table Footer
        val footnotes = TextLine(tableTextBold, context.getString(R.string.notes))
        footnotes.setColor(0x696969)
        footnotes.setPosition(50.0, cursorY)
        footnotes.drawOn(page)

        if (invoiceModel.invoiceNote?.isNotEmpty() == true) {
            // The note is drawn 10 below the Notes heading, and cursorY is never advanced by the
            // note's height.
            val block = TextColumn()
            block.setSpaceBetweenLines(2f)
            val elementNote = TextLine(tableTextRegular, "${invoiceModel.invoiceNote}")
            elementNote.setColor(0x696969)
            block.addParagraph(Paragraph(elementNote))

            block.setWidth(220f)
            cursorY += 10

            block.setPosition(50.0, cursorY)
            block.drawOn(page)
        }


        // With a note, the totals start 20 below the Notes heading, and without one 10 below;
        // either way they sit beside the note in the right column.
        rightColumnX = 350.0
        cursorY += 10

        //Invoice Subtotal
        val invoiceSubTotal = TextLine(tableTextRegular, context.getString(R.string.subtotal_draw))
        invoiceSubTotal.setColor(0x696969)
        invoiceSubTotal.setPosition(rightColumnX, cursorY)
        invoiceSubTotal.drawOn(page)

        val invoiceSubTotalPrice = TextLine(tableTextRegular,
                CurrencyFormats.formatCurrency(invoiceModel.invoiceSubtotal))
        invoiceSubTotalPrice.setColor(0x696969)
        invoiceSubTotalPrice.setPosition(rightColumnX + 90, cursorY)
        invoiceSubTotalPrice.drawOn(page)

        //Invoice Discount
        if (invoiceModel.invoiceDiscountAmount != 0.0) {
            // Discount and tax rows appear only for non-zero amounts, each 20 below the previous
            // row, with labels at x 350 and values at 440.
            cursorY += 20.0
            val invoiceDiscount = TextLine(tableTextRegular, context.getString(R.string.discount_draw))
            invoiceDiscount.setColor(0x696969)
            invoiceDiscount.setPosition(rightColumnX, cursorY)
            invoiceDiscount.drawOn(page)

            val invoiceDiscountPrice = TextLine(tableTextRegular,
                    CurrencyFormats.formatCurrency(invoiceModel.invoiceDiscountAmount))
            invoiceDiscountPrice.setColor(0x696969)
            invoiceDiscountPrice.setPosition(rightColumnX + 90, cursorY)
            invoiceDiscountPrice.drawOn(page)
        }

        if (invoiceModel.invoiceTaxAmount != 0.0) {
            //We have a VAT
            cursorY += 20.0
            // The label concatenates the vat_draw text, the raw taxRate and the literal "%):", so
            // a rate of 20 ends the label with "20%):".
            val invoiceVat = TextLine(tableTextRegular,
                    context.getString(R.string.vat_draw) + "${invoiceModel.taxRate}" + "%):")
            invoiceVat.setColor(0x696969)
            invoiceVat.setPosition(rightColumnX, cursorY)
            invoiceVat.drawOn(page)

            //Invoice Vat Price
            val invoiceVatPrice = TextLine(tableTextRegular,
                    CurrencyFormats.formatCurrency(invoiceModel.invoiceTaxAmount))
            invoiceVatPrice.setColor(0x696969)
            invoiceVatPrice.setPosition(rightColumnX + 90, cursorY)
            invoiceVatPrice.drawOn(page)
        }

//Invoice Total
        cursorY += 20.0

        val invoiceTotal = TextLine(tableTextRegular, context.getString(R.string.total_draw))
        invoiceTotal.setColor(0x696969)
        invoiceTotal.setPosition(rightColumnX, cursorY)
        invoiceTotal.drawOn(page)

//Invoice Total Price
        val invoiceTotalPrice = TextLine(tableTextRegular, CurrencyFormats.formatCurrency(invoiceModel.invoiceTotal))
        invoiceTotalPrice.setColor(0x696969)
        invoiceTotalPrice.setPosition(rightColumnX + 90, cursorY)
        invoiceTotalPrice.drawOn(page)

        //We draw Payments and Amount Due for invoices only
        if (invoiceModel.docType == Invoice.DOCTYPE_INVOICE) {
//Invoice Payments
            cursorY += 20.0
            // Payments sit 20 below the total, and balance due 20 below payments; the balance
            // amount is the only total drawn in the accent color.
            val invoicePayments = TextLine(tableTextRegular, context.getString(R.string.payments_draw))
            invoicePayments.setColor(0x696969)
            invoicePayments.setPosition((rightColumnX), cursorY)
            invoicePayments.drawOn(page)

//Invoice Payments Price
            val invoicePaymentsPrice = TextLine(tableTextRegular, CurrencyFormats.formatCurrency(invoiceModel.invoiceAmountPaid))
            invoicePaymentsPrice.setColor(0x696969)
            invoicePaymentsPrice.setPosition((rightColumnX + 90), cursorY)
            invoicePaymentsPrice.drawOn(page)

            cursorY += 20

//Invoice Balance Due
            val invoiceBalanceDue = TextLine(tableTextBold, context.getString(R.string.balance_due_title))
            invoiceBalanceDue.setColor(0x696969)
            invoiceBalanceDue.setPosition((rightColumnX), cursorY)
            invoiceBalanceDue.drawOn(page)

//Invoice Balance Due Price
            val invoiceBalanceDuePrice = TextLine(tableTextBold, CurrencyFormats.formatCurrency(invoiceModel.balanceDue))
            invoiceBalanceDuePrice.setColor(accentColor)
            invoiceBalanceDuePrice.setPosition((rightColumnX + 90), cursorY)
            invoiceBalanceDuePrice.drawOn(page)

        }

        // Whether bank details exist decides both whether the bank footer is drawn and how much
        // room drawSignatureBlock leaves at the bottom of the page.
        val bankDetails = settings.bankDetails
        val canDrawBankDetails = !bankDetails.isNullOrEmpty()

//Signature
        if (signature != null) {
            // drawSignatureBlock may start a new page, and the returned page replaces page so the
            // bank footer is drawn on the page that holds the signature.
            page = drawSignatureBlock(writer, page, tableTextRegular,
                                      canDrawBankDetails)
        }

//Bank Details
        if (canDrawBankDetails) {
            val defaultLeading = 1.0f
            val paddingWidth = 35

            val bankDetailsElement = Paragraph()
            // The text is wrapped at 110 characters per line and drawn white because it sits on
            // the accent-colored bar.
            val bankDetailsLine = TextLine(tableTextRegular,
                    splitIntoChunks(110, bankDetails ?: "").joinToString("\n"))
            bankDetailsLine.setColor(0xFFFFFF)
            bankDetailsElement.add(bankDetailsLine)

            bankDetailsElement.setAlignment(Align.CENTER)

            val bankDetailsBlock = TextColumn()
            bankDetailsBlock.setSpaceBetweenLines(defaultLeading)
            bankDetailsBlock.addParagraph(bankDetailsElement)
            // Uses the same 40-per-side margin as the table.
            bankDetailsBlock.setWidth(page.width - tableMargin)
            bankDetailsBlock.setLocation(40f, page.height - 40)

            // This first draw comes before the block's size is read below; the bars then cover it,
            // and the block is drawn again at its final spot.
            bankDetailsBlock.drawOn(page)

            // blockHeight is the text height plus 35, and the accent bar is blockHeight plus 30
            // but at least 80 high. With a text height of 25, blockHeight is 60, the bar is 90
            // high, the title sits at page.height minus 70 and the text at page.height minus 60.
            val blockHeight = bankDetailsBlock.size.height.toInt() + paddingWidth
            val paddingHeight = 30

            // The accent bar spans the full page width up from the bottom edge, ignoring the table
            // margin.
            rect.setLocation(0f, page.height - (blockHeight + paddingHeight).coerceAtLeast(80))
            rect.setSize(page.width, (blockHeight + paddingHeight).coerceAtLeast(80).toFloat())
            rect.setColor(accentColor)
            rect.setFillShape(true)
            rect.drawOn(page)

            // A 26-high strip in lightColor is laid over the bottom of the accent bar.
            rect.setLocation(0f, page.height - 26)
            rect.setSize(page.width, 26f)
            rect.setColor(lightColor)
            rect.setFillShape(true)
            rect.drawOn(page)

            val bankDetailsTitle = TextLine(tableTextBold,
                    "${context.getString(R.string.bank_details_draw)}")
            bankDetailsTitle.setColor(0xFFFFFF)
            // Centers the title and places it at page.height minus the larger of blockHeight plus
            // 10 and 50, so short text still leaves the title 50 above the bottom.
            bankDetailsTitle.setLocation(page.width / 2f - bankDetailsTitle.width / 2f,
                    page.height - (blockHeight + 10).coerceAtLeast(50))
            bankDetailsTitle.drawOn(page)

            // Centers the text again using its measured width; the x from the first draw is not
            // reused.
            bankDetailsBlock.setLocation(page.width / 2f - bankDetailsBlock.size.width / 2f,
                    page.height - blockHeight)
            bankDetailsBlock.drawOn(page)
        }

        // Closing the PDF writer completes the document in the stream before success is returned.
        writer.close()
        pdfFileStream.close()

        return DialogResult(context, true)
    }


    /**
     * Draws the signature image, the signed_on label and the signing date in a column 100 right of
     * rightColumnX, starting 40 below cursorY. It returns the page it used, which is a new page
     * when the block would not fit. writePdf must set rightColumnX and cursorY first, and cursorY
     * is left below the date.
     */
    private fun drawSignatureBlock(writer: PDF, page: Page,
                                   textFooter: Font, canDrawBankDetails: Boolean): Page {

        var currentPage = page

        val boldCoreFont = CoreFont.HELVETICA_BOLD

        val textSignedOn = Font(writer, boldCoreFont)
        textSignedOn.setSize(9f)

        cursorY += 40

        //Signature
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Re-encodes the bitmap as PNG in memory so it can be read as a PNG image; the caller has
        // already checked that signature is not null.
        signature?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val imageInputStream = ByteArrayInputStream(byteArrayOutputStream.toByteArray())
        val signatureImage = Image(writer, imageInputStream, ImageType.PNG)

        // The gap between the signed_on label and the date line.
        val dateHeight = 20
        // Room for the image plus the "signed on" label and date below it
        val neededSpace = signatureImage.height + cursorY + 140

        // With bank details at the bottom the signature must end above them
        if ((canDrawBankDetails && (neededSpace > page.height)) || (neededSpace > page.height + 80)) {
            // On an 842-high page, cursorY 600 and a 120-high image give 860. With bank details
            // that exceeds 842, so a new page starts; without them 860 stays under 922, so the
            // block stays on this page.
            pageNumber++
            currentPage = Page(writer, A4.PORTRAIT)
            cursorY = 90.0
            // The new page gets its label here with the footer font passed in, since writePdf
            // labels only the pages it creates inside the item loop.
            val tableFooterIndex = TextLine(textFooter, context.getString(R.string.page_draw) + "${pageNumber}")
            tableFooterIndex.setColor(0x696969)
            tableFooterIndex.setLocation(40f, 50f)
            tableFooterIndex.drawOn(currentPage)
        }

        // x is rightColumnX plus 100, which is 450 with the value writePdf sets.
        signatureImage.setPosition(
                rightColumnX + 100,
                cursorY
        )

        signatureImage.drawOn(currentPage)

        // Both in-memory streams are closed once the image has been drawn.
        imageInputStream.close()
        byteArrayOutputStream.close()
        // Advances 20 past the image bottom for the signed_on label, then dateHeight more for the
        // date.
        cursorY += signatureImage.height + 20.0

        val signedOn = TextLine(textSignedOn, context.getString(R.string.signed_on))
        signedOn.setColor(0x808080)
        signedOn.setPosition(
                rightColumnX + 100,
                cursorY
        )

        signedOn.drawOn(currentPage)

        cursorY += dateHeight

        val signedOnDate = TextLine(textFooter, dateFormat.format(invoiceModel.dateSigned))
        signedOnDate.setColor(0x808080)
        signedOnDate.setPosition(
                rightColumnX + 100,
                cursorY
        )

        signedOnDate.drawOn(currentPage)

        // The caller must use this page for anything drawn afterwards.
        return currentPage
    }

    /**
     * Returns one of eight fixed English sentences naming the document, picked at random on each
     * call.
     */
    private fun buildEmailBody(documentType: Int): String {
        // Whitespace inside the label is removed afterwards, so a two-word label becomes a single
        // word in the sentence.
        val documentTitle = if (documentType == Invoice.DOCTYPE_INVOICE) {
            context.getString(R.string.invoice)
        } else {
            context.getString(R.string.pdf_label_estimate)
        }.replace("\\s".toRegex(), "")

        val random = Random()
        val array = ArrayList<String?>()
        array.add("Thank you for your business. Please see the attached $documentTitle.")
        array.add("Thank you for your business. Please view the $documentTitle I have attached to this email.")
        array.add("Thank you. An $documentTitle has been attached to this email.")
        array.add("Pleasure doing business with you! Please see the attached $documentTitle.")
        array.add("Thank you! I have attached an $documentTitle within this email.")
        array.add("An $documentTitle has been attached to this email. It has been a pleasure doing business with you.")
        array.add("An $documentTitle has been attached. Thank you for your business.")
        array.add("It has been a pleasure doing business with you. Please view the attached $documentTitle.")
        // nextInt(8) yields 0 to 7, one index per sentence; adding or removing a sentence means
        // changing this bound too.
        return array[random.nextInt(8)].toString()
    }

    /**
     * Dismisses the progress dialog 700 ms later on the main looper, looking it up by tag.
     * dismissAllowingStateLoss lets this succeed even after the activity has saved its state, as
     * happens when send or share has finished it.
     */
    private fun dismissProgressLater() {
        Handler(Looper.getMainLooper()).postDelayed({
            val fragment = (context as AppCompatActivity).supportFragmentManager.findFragmentByTag(progressTag)
            (fragment as? DialogFragment)?.dismissAllowingStateLoss()
        }, 700)
    }

    /**
     * Regenerates the PDF and, if that fails, stops after showing the error dialog. Otherwise it
     * shows a progress dialog, runs the chosen action, schedules the progress dismissal and shows
     * the action's result.
     */
    private fun runAction(action: Int) {
        // Main.immediate means that when this is called on the main thread, everything up to the
        // first suspension, including generatePdf, runs before launch returns.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // Read fresh here so the PDF and the email subject use the invoice's current business
            // details.
            businessInfo = invoiceModel.businessDetails
            // Every action rewrites the PDF first, so preview, print, send and share use the
            // current invoice data. A failed result is shown and ends the action.
            var dialog = generatePdf()

            if (!dialog.isSuccess()) {
                withContext((Dispatchers.Main)) {
                    dialog.show()
                }
                return@launch
            }

            // An action code that matches no branch leaves the generation result in dialog, and
            // that result is what gets shown.
            when (action) {
                previewRequestCode -> {
                    showProgressDialog(context.getString(R.string.pdfutil_progress_preview))
                    dialog = previewPdf()
                }

                printRequestCode -> {
                    showProgressDialog(context.getString(R.string.pdfutil_progress_print))
                    dialog = printPdf()
                }

                sendRequestCode -> {
                    showProgressDialog(context.getString(R.string.pdfutil_progress_send))
                    dialog = emailPdf()
                    // context must be an Activity here; it is closed once the email chooser has
                    // been started, and stays open to show a failure.
                    if (dialog.isSuccess()) finishActivity()
                }

                shareRequestCode -> {
                    showProgressDialog(context.getString(R.string.pdfutil_progress_share))
                    dialog = sharePdf()
                    // Share finishes the activity on success, as send does; preview and print
                    // leave it open.
                    if (dialog.isSuccess()) finishActivity()
                }

            }

            // The dismissal is scheduled just before the result dialog is shown, so the progress
            // dialog stays up for 700 ms more.
            withContext(Dispatchers.Main) {
                dismissProgressLater()
                dialog.show()
            }
        }
    }

    /**
     * Casts the context to Activity; runAction calls this only after a successful send or share.
     */
    private suspend fun finishActivity() {
        withContext(Dispatchers.Main) {
            (context as Activity).finish()
        }
    }
}
