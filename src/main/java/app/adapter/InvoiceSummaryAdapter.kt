package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.invoice.InvoiceSummary
import com.velvilia.smartinvoice.R
import util.formatCurrency
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * A Recycler view adapter class to hold the invoice or estimate summaries. A click on an item hides its line,
 * shows its progress bar and passes the summary, the line and the progress bar to [onClick].
 *
 * @param simpleDateFormat the date formatter to format the creation date.
 * @param invoiceSummariesList the list holding the summaries' items.
 * @param onClick a callback to onClick action.
 * @param onLongClick a callback to invoke on long click.
 * @param onUpdateStamp a callback for open summaries past their due date.
 * @property isEstimate a boolean to indicate if the items are estimates.
 */
data class InvoiceSummaryAdapter(
  private val simpleDateFormat: SimpleDateFormat,
  private val invoiceSummariesList: MutableList<InvoiceSummary>,
  private val onClick: (InvoiceSummary, View, ProgressBar) -> Unit,
  private val onLongClick: (InvoiceSummary) -> Unit,
  private val onUpdateStamp: (InvoiceSummary) -> Any?,
  private val isEstimate: Boolean = false
) : RecyclerView.Adapter<InvoiceSummaryViewHolder>() {

  /**
   * Returns the same list given to the constructor.
   */
  val summaries get() = invoiceSummariesList

  /**
   * Styles the stamp according to the summary's status, and reports a summary with status 2
   * that is past its due date to [onUpdateStamp].
   *
   * @param view the [TextView] to apply the stamp style to.
   * @param invoiceSummary the object holding the invoice summary status.
   */
  private fun applyStatusStyle(view: TextView, invoiceSummary: InvoiceSummary) {
    // With no context, neither the callback runs nor the stamp is styled.
    view.context?.let { context ->
      if (invoiceSummary.invoiceStatus == 2
        && invoiceSummary.dateDue < Calendar.getInstance().timeInMillis
      ) onUpdateStamp(invoiceSummary)
      // Only statuses 1 to 6 have their own stamp. Any other value gets the same look as status 2.
      when (invoiceSummary.invoiceStatus) {
        1 -> view.run {
          setBackgroundResource(R.drawable.ic_receipt_stamp_mixed)
          setTextColor(ContextCompat.getColor(context, R.color.md_amber_900))
          setText(R.string.header_invoice_mixed)
        }
        2 -> view.run {
          setBackgroundResource(R.drawable.ic_receipt_stamp_overdue)
          setTextColor(ContextCompat.getColor(context, R.color.md_red_700))
          setText(R.string.header_invoice_open)
        }
        3 -> view.run {
          setBackgroundResource(R.drawable.ic_receipt_stamp_paid)
          setTextColor(ContextCompat.getColor(context, R.color.md_green_800))
          setText(R.string.header_invoice_paid)
        }
        // Status 4 shows the void text on the draft drawable, sharing colours with status 6.
        4 -> view.run {
          setBackgroundResource(R.drawable.ic_receipt_stamp_draft)
          setTextColor(ContextCompat.getColor(context, R.color.md_light_blue_900))
          setText(R.string.header_invoice_void)
        }
        5 -> view.run {
          setBackgroundResource(R.drawable.ic_receipt_stamp_overdue)
          setTextColor(ContextCompat.getColor(context, R.color.md_red_700))
          setText(R.string.header_estimate_rejected)
        }
        6 -> view.run {
          setBackgroundResource(R.drawable.ic_receipt_stamp_draft)
          setTextColor(ContextCompat.getColor(context, R.color.md_light_blue_900))
          setText(R.string.header_estimate_approved)

        }
        else -> view.run {
          setBackgroundResource(R.drawable.ic_receipt_stamp_overdue)
          setTextColor(ContextCompat.getColor(context, R.color.md_red_700))
          setText(R.string.header_invoice_open)
        }
      }
    }
  }

  override fun onBindViewHolder(
    holder: InvoiceSummaryViewHolder,
    position: Int
  ) {
    val invoiceSummary = invoiceSummariesList[position]
    // A null or empty client name shows the placeholder title instead.
    holder.clientName.text =
      if (invoiceSummary.clientName.isNullOrEmpty()) holder.itemView.context.getString(R.string.recipient_empty_title)
      else invoiceSummary.clientName
    holder.date?.text = simpleDateFormat.format(invoiceSummary.dateCreated)
    holder.total?.text = formatCurrency(invoiceSummary.invoiceTotal)
    // For number 42 this gives the estimate or invoice label followed by " #42".
    holder.number?.text =
      "${holder.itemView.context.getString(if (isEstimate) R.string.doc_estimate else R.string.doc_invoice)} #${invoiceSummary.invoiceNumber}"
    holder.stamp?.let { applyStatusStyle(it, invoiceSummary) }
    holder.itemView.run {
      tag = invoiceSummary
      setOnClickListener {
        // The adapter never restores these views itself. Restoring is left to onClick, which
        // receives both of them, and a later bind of this holder does not reset them.
        holder.line!!.visibility = View.GONE
        holder.progressBar!!.visibility = View.VISIBLE
        onClick((it.tag as InvoiceSummary), holder.line!!, holder.progressBar!!)
      }
      setOnLongClickListener {
        onLongClick((it.tag as InvoiceSummary))
        // Returning true consumes the long press, so onClick does not also fire.
        true
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
    InvoiceSummaryViewHolder(
      LayoutInflater.from(parent.context).inflate(
        R.layout.item_invoice_summary,
        parent, false
      )
    )

  override fun getItemCount() = invoiceSummariesList.size
}
