/*
 * Shows InvoiceClient entries in rows inflated from item_client_select, each with a name and a
 * checkmark, and passes a client to the onClicked callback when its checkmark is tapped.
 * RecyclerView builds rows through onCreateViewHolder and fills them through onBindViewHolder,
 * which calls bindClient to bind the client at that position from getItems(). The list is held by
 * reference, and setItems only swaps that reference without notifying the RecyclerView of any
 * change.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilia.smartinvoice.R;

import java.util.List;

import app.invoice.InvoiceClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ClientsAdapter extends ItemsAdapterBase {

    @NonNull
    private final Function1 onClicked;

    @NonNull
    private List<InvoiceClient> clients;


    public ClientsAdapter(@NonNull List list, @NonNull Function1 onClicked) {
        Intrinsics.checkNotNullParameter(list, "clientsList");
        Intrinsics.checkNotNullParameter(onClicked, "onClicked");
        this.clients = list;
        this.onClicked =  onClicked;
    }

    /**
     * Static accessor that lets the inner holder's click handler reach the private callback of a
     * given adapter.
     */
    @NonNull
    public static final Function1 getOnClicked(@NonNull ClientsAdapter adapter) {
        return adapter.onClicked;
    }

    public final class ClientViewHolder extends RecyclerView.ViewHolder {

        public ClientViewHolder(@NonNull View view){

            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");

        }

        /**
         * Runs from the checkmark listener and hands the callback the client captured when the row
         * was bound, not one looked up by position at tap time.
         */
        private static final void onCheckmarkClick(ClientsAdapter adapter, InvoiceClient client, View view) {
            Intrinsics.checkNotNullParameter(adapter, "this$0");
            Intrinsics.checkNotNullParameter(client, "$currentClient");
            ClientsAdapter.getOnClicked(adapter).invoke(client);
        }

        @Nullable
        public final Unit bind(@NonNull final InvoiceClient currentClient) {
            Intrinsics.checkNotNullParameter(currentClient, "currentClient");
            View view;
            TextView textView;
            ClientsAdapter clientsAdapter = ClientsAdapter.this;
            textView = (TextView) itemView.findViewById(R.id.client_name);
            if (textView != null) {
                textView.setText(currentClient.getFullName());
            }
            view = (ImageView) itemView.findViewById(R.id.client_checkmark);
            if (view != null) {
                // Each bind installs a new listener in place of the old one, so a recycled row
                // reports the client it now shows.
                view.setOnClickListener(v -> onCheckmarkClick(clientsAdapter, currentClient, v));
                return Unit.INSTANCE;
            }
            return null;
        }
    }

    @Override
    @NonNull
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_client_select, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "view");
        return new ClientViewHolder(inflate);
    }

    public void setItems(@NonNull List items) {
        Intrinsics.checkNotNullParameter(items, "<set-?>");
        this.clients = items;
    }

    public final void bindClient(@NonNull ClientViewHolder clientViewHolder, int position) {
        Intrinsics.checkNotNullParameter(clientViewHolder, "holder");
        // Position must lie in 0 to size - 1 of the current list, or the list throws
        // IndexOutOfBoundsException.
        clientViewHolder.bind((InvoiceClient) getItems().get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever creates ClientViewHolder.
        bindClient((ClientViewHolder)holder,i);
    }

    @Override
    public int getItemCount() {
        // The count comes from the same list that bindClient indexes, so both follow the list
        // installed by setItems.
        return getItems().size();
    }

    @Override
    public List getItems() {
        return this.clients;
    }


}
