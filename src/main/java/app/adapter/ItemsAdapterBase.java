/*
 * Adapter base that requires each subclass to expose its backing list through getItems().
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ItemsAdapterBase extends RecyclerView.Adapter {

    public abstract List getItems();
}
