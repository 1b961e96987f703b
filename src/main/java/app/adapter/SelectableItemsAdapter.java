/*
 * Lists CatalogItem entries in item_catalog_select rows showing the title, description, formatted
 * rate and a checkbox icon. The icon is filled when the item is in selectedItems. Tapping a row
 * calls onClick with that item and then redraws that row's icon from selectedItems. The adapter
 * never adds or removes selections itself: selectedItems changes only through setSelectedItems, so
 * the redrawn icon differs only if the callback replaced the selection before it returned.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.invoice.CatalogItem;

import app.invoice.util.CurrencyFormats;

import com.velvilia.smartinvoice.R;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SelectableItemsAdapter extends ListAdapterBase {
    @NonNull
    private final Function1 onClick;
    @NonNull
    private final ArrayList selectedItems;

    public final class SelectableItemHolder extends RecyclerView.ViewHolder {
        @NonNull
        private TextView title;
        @NonNull
        private TextView description;
        @NonNull
        private TextView rate;
        @NonNull
        private ImageView checkmark;

        public SelectableItemHolder(@NonNull View itemView) {

            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View titleView = itemView.findViewById(R.id.item_title);
            Intrinsics.checkNotNullExpressionValue(titleView, "itemView.findViewById(R.id.item_title)");
            this.title = (TextView) titleView;
            View descriptionView = itemView.findViewById(R.id.item_description);
            Intrinsics.checkNotNullExpressionValue(descriptionView, "itemView.findViewById(R.id.item_description)");
            this.description = (TextView) descriptionView;
            View rateView = itemView.findViewById(R.id.item_rate);
            Intrinsics.checkNotNullExpressionValue(rateView, "itemView.findViewById(R.id.item_rate)");
            this.rate = (TextView) rateView;
            View checkmarkView = itemView.findViewById(R.id.checkmark);
            Intrinsics.checkNotNullExpressionValue(checkmarkView, "itemView.findViewById(R.id.checkmark)");
            this.checkmark = (ImageView) checkmarkView;
        }

        /**
         * Runs the callback before redrawing, so the icon shows any selection change made inside
         * the callback. It redraws the checkmark of the holder that was tapped.
         */
        private static final void onCheckmarkClick(SelectableItemsAdapter adapter, CatalogItem item, SelectableItemHolder holder, View view) {
            Intrinsics.checkNotNullParameter(adapter, "this$0");
            Intrinsics.checkNotNullParameter(item, "$currentItem");
            Intrinsics.checkNotNullParameter(holder, "this$1");
            adapter.getOnClick().invoke(item);
            updateCheckmarkFor(adapter, holder.checkmark, item);
        }

        public final void bind(@NonNull CatalogItem currentItem) {
            Intrinsics.checkNotNullParameter(currentItem, "currentItem");
            this.title.setText(currentItem.getTitle());
            this.description.setText(currentItem.getDescription());
            // The rate is boxed into a Double before CurrencyFormats formats it.
            this.rate.setText(CurrencyFormats.formatCurrency(Double.valueOf(currentItem.getRate())));
            SelectableItemsAdapter.updateCheckmarkFor(SelectableItemsAdapter.this,this.checkmark, currentItem);
            // Stores the bound item on the row view, so code holding only the view can read it
            // back with getTag(R.id.TAG_ITEM_MODEL).
            this.itemView.setTag(R.id.TAG_ITEM_MODEL, currentItem);
            View itemView = this.itemView;
            SelectableItemsAdapter selectableItemsAdapter = SelectableItemsAdapter.this;

               SelectableItemHolder holder=this;
                    // The whole row is the click target. Each bind replaces the listener with one
                    // that captures this item and holder, so a recycled row reports the item it
                    // now shows.
                    itemView.setOnClickListener( (v ) -> {
                        SelectableItemsAdapter.SelectableItemHolder.onCheckmarkClick(selectableItemsAdapter,currentItem, holder,v);

                    });


        }

    }
    public SelectableItemsAdapter(@NonNull ArrayList itemsList, @NonNull Function1 onClick) {
        super(itemsList);
        Intrinsics.checkNotNullParameter(itemsList, "itemsList");
        Intrinsics.checkNotNullParameter(onClick, "onClick");
        this.onClick = onClick;
        this.selectedItems = new ArrayList();
    }

    /**
     * Replaces the whole selection by clearing and refilling it. Rows already on screen keep their
     * icons until they are bound again or tapped.
     */
    public final void setSelectedItems(@NonNull ArrayList arrayList){
        Intrinsics.checkNotNullParameter(arrayList, "selectedItemsList");
        this.selectedItems.clear();
        this.selectedItems.addAll(arrayList);
    }

    @NonNull
    public final Function1 getOnClick(){
        return this.onClick;
    }

    public void bindItem(@NonNull SelectableItemHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Position must be within the current list's bounds, and the element must be a CatalogItem
        // or the cast throws.
        holder.bind((CatalogItem) getItems().get(position));
    }

    /**
     * Example: with selectedItems holding A, a row for A shows ic_check_box and a row for B shows
     * ic_check_box_outline_blank.
     */
    private final void updateCheckmark(ImageView imageView, CatalogItem catalogItem) {
        if (this.selectedItems.contains(catalogItem)) {
            imageView.setImageResource(R.drawable.ic_check_box);
        } else {
            imageView.setImageResource(R.drawable.ic_check_box_outline_blank);
        }
    }

    /**
     * Static bridge that lets the inner holder call the private updateCheckmark on a given
     * adapter.
     */
    public static final void updateCheckmarkFor(SelectableItemsAdapter adapter, ImageView imageView, CatalogItem catalogItem){
        adapter.updateCheckmark(imageView,catalogItem);
    }

    @NonNull
    public SelectableItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_select, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new SelectableItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever creates SelectableItemHolder.
        bindItem((SelectableItemHolder)holder,i);
    }



}
