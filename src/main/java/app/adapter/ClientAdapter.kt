package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvilia.smartinvoice.R
import app.invoice.InvoiceClient

/**
 * A RecyclerView adapter class to hold clients. A click or long click on a card passes the client
 * to [onClick] or [onLongClick].
 * <br />
 * The dial and SMS buttons pass the client's phone number to [onClickDial] and [onClickSms].
 *
 * @param clientsList the list of clients.
 * @param onClick callback for onclick action.
 * @param onLongClick callback for long click.
 * @param onClickDial callback to dial a client.
 * @param onClickSms callback to send SMS to a client.
 */
class ClientAdapter(
  private var clientsList: MutableList<InvoiceClient>,
  private val onClick: (InvoiceClient) -> Unit,
  private val onLongClick: (InvoiceClient) -> Unit,
  private val onClickDial: (String) -> Unit,
  private val onClickSms: (String) -> Unit,
) : ItemsAdapterBase() {

  override fun getItems(): MutableList<InvoiceClient> = clientsList

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    val holder = viewHolder as ClientItemHolder
    val client = items[position] as InvoiceClient
    holder.clientName.text = client.fullName
    // Both buttons pass the phone string of the client bound at this time.
    holder.dialButton.setOnClickListener { onClickDial(client.phone) }
    holder.smsButton.setOnClickListener { onClickSms(client.phone) }
    holder.itemView.run {
      // The tag holds the client so the click listeners report whichever client this recycled view
      // was last bound to.
      tag = client
      setOnClickListener { onClick(it.tag as InvoiceClient) }
      setOnLongClickListener {
        onLongClick(it.tag as InvoiceClient)
        // Returning true consumes the long press, so a normal click is not also delivered.
        true
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientItemHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_client, parent, false)
    return ClientItemHolder(view)
  }

  override fun getItemCount(): Int = items.size
}
