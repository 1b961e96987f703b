/*
 * Finds the name, description and cost text views of an item row once at construction and hands
 * them out through getters. Every lookup is null-checked, so a layout missing any of the three IDs
 * fails as soon as the holder is created.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilia.smartinvoice.R;

import kotlin.jvm.internal.Intrinsics;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    @NonNull
    private final TextView name;
    @NonNull
    private final TextView description;
    @NonNull
    private final TextView cost;

    public ItemViewHolder(@NonNull View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        TextView textView = (TextView)itemView.findViewById(R.id.item_txtName);
        Intrinsics.checkNotNullExpressionValue(textView, "itemView.item_txtName");
        this.name = textView;
        // The same local is reused for each lookup, and each result is saved to its field before
        // the next lookup replaces it.
        textView = (TextView)itemView.findViewById(R.id.item_txtDescription);
        Intrinsics.checkNotNullExpressionValue(textView, "itemView.item_txtDescription");
        this.description = textView;
        textView = (TextView)itemView.findViewById(R.id.item_txtCost);
        Intrinsics.checkNotNullExpressionValue(textView, "itemView.item_txtCost");
        this.cost = textView;
    }

    @NonNull
    public final TextView getCost()
    {
        return this.cost;
    }


    @NonNull
    public final TextView getDescription()
    {
        return this.description;
    }

    @NonNull
    public final TextView getName(){
        return this.name;
    }

}
