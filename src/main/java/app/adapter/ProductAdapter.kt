package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvilia.smartinvoice.R
import app.invoice.CatalogItem
import util.formatCurrency

/**
 * A recyclerview [ListAdapterBase] adapter class to hold the items in the catalog. A click or long click on an
 * item passes it to [onClick] or [onLongClick].
 *
 * @param itemsList a list holding the catalog items.
 * @param onClick a callback function to onClick triggered event.
 * @param onLongClick a callback function for long click.
 */
class ProductAdapter(
  itemsList: List<CatalogItem>,
  private val onClick: (CatalogItem) -> Unit,
  private val onLongClick: (CatalogItem) -> Unit
) : ListAdapterBase<CatalogItem>(itemsList) {

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    val holder = viewHolder as ItemViewHolder
    // Items from the base class are read as catalog items. Any other element type throws
    // ClassCastException here.
    val item = items[position] as CatalogItem
    holder.name.text = item.title
    holder.description.text = item.description
    holder.cost.text = formatCurrency(item.rate)
    holder.itemView.run {
      // Listeners read the item from the tag, so a recycled view reports the item it was last
      // bound to.
      tag = item
      setOnClickListener {
        onClick(
          it.tag as CatalogItem
        )
      }
      // Long click listener.
      setOnLongClickListener {
        onLongClick(it.tag as CatalogItem)
        // Returning true consumes the long press so no click follows.
        true
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
  )

  override fun getItemCount(): Int = items.size
}
