/*
 * Holds the client name text and the dial and SMS image buttons of one client row, found once when
 * the holder is built so binding code can reach them through the getters without searching the
 * view again. Each lookup is null-checked right after it runs, so a layout missing any of the
 * three IDs fails when the holder is created instead of later during binding.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilia.smartinvoice.R;

import kotlin.jvm.internal.Intrinsics;

public final class ClientItemHolder extends RecyclerView.ViewHolder {
    @NonNull
    private final TextView clientName;
    @NonNull
    private final ImageView dialButton;
    @NonNull
    private final ImageView smsButton;
    public ClientItemHolder(@NonNull View clientView) {
        super(clientView);
        Intrinsics.checkNotNullParameter(clientView, "clientView");
        TextView textView = clientView.findViewById(R.id.item_clientName);
        // The local views are reused for each lookup, and each result is stored in its field
        // before the next lookup overwrites the local.
        Intrinsics.checkNotNullExpressionValue(textView, "clientView.item_clientName");
        this.clientName = textView;
        ImageView imageView = clientView.findViewById(R.id.item_dialButton);
        Intrinsics.checkNotNullExpressionValue(imageView, "clientView.item_dialButton");
        this.dialButton = imageView;
        imageView = clientView.findViewById(R.id.item_smsButton);
        Intrinsics.checkNotNullExpressionValue(imageView, "clientView.item_smsButton");
        this.smsButton = imageView;
    }

    @NonNull
    public final TextView getClientName()
    {
        return this.clientName;
    }

    @NonNull
    public final ImageView getDialButton()
    {
        return this.dialButton;
    }

    @NonNull
    public final ImageView getSmsButton()
    {
        return this.smsButton;
    }

}
