/*
 * Adapter base that keeps the list passed at construction and returns that same reference from
 * getItems. Subclasses size and bind their rows from it, and changes made through any other holder
 * of the list show up here.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public abstract  class ListAdapterBase<T> extends RecyclerView.Adapter {

    private final List<T> items;

    public ListAdapterBase(@NonNull List<T> l) {
        Intrinsics.checkNotNullParameter(l, "itemsList");
        this.items = l;
    }

    public final List<T> getItems() {
        return this.items;
    }
}
