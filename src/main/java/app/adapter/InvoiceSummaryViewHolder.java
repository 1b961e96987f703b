/*
 * Caches the views of an invoice summary row, namely the client name, date, total, number, stamp,
 * a line view and a progress bar, so binding code can fetch them through getters. Only the client
 * name is required: its lookup is null-checked and throws if the layout lacks that ID. The other
 * six are kept exactly as findViewById returns them, so each is null when the layout has no such
 * ID, and callers must check before using them.
 */
package app.adapter;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilia.smartinvoice.R;

import kotlin.jvm.internal.Intrinsics;

public final class InvoiceSummaryViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final TextView clientName;
    @Nullable
    private final TextView date;
    @Nullable
    private final TextView total;
    @Nullable
    private final TextView number;
    @Nullable
    private final TextView stamp;
    @Nullable
    private final View line;
    @Nullable
    private final ProgressBar progressBar;



    public InvoiceSummaryViewHolder(@NonNull View invoiceSummaryView) {
        super(invoiceSummaryView);
        Intrinsics.checkNotNullParameter(invoiceSummaryView, "invoiceSummaryView");
        TextView textView = invoiceSummaryView.findViewById(R.id.invoice_client_name);
        Intrinsics.checkNotNullExpressionValue(textView, "invoiceSummaryView.invoice_client_name");
        this.clientName = textView;


        // These lookups are not checked, so a layout may leave out any of these six views and
        // still produce a holder.
        this.date = invoiceSummaryView.findViewById(R.id.invoice_date);
        this.total = invoiceSummaryView.findViewById(R.id.invoice_total);
        this.number = invoiceSummaryView.findViewById(R.id.invoice_number);
        this.stamp = invoiceSummaryView.findViewById(R.id.invoice_stamp);
        this.line = invoiceSummaryView.findViewById(R.id.line);
        // Casting a null result succeeds, so a missing progress bar gives null here. A view with
        // this ID of another type would throw ClassCastException.
        this.progressBar = (ProgressBar) invoiceSummaryView.findViewById(R.id.summary_progressbar);
    }

    @NonNull
    public final TextView getClientName()
    {
        return this.clientName;
    }

    @Nullable
    public final TextView getDate()
    {
        return this.date;
    }

    @Nullable
    public final TextView getTotal(){
        return this.total;
    }

    @Nullable
    public final TextView getNumber()
    {
        return this.number;
    }

    @Nullable
    public final TextView getStamp(){
        return this.stamp;
    }

    @Nullable
    public final View getLine(){
        return this.line;
    }

    @Nullable
    public final ProgressBar getProgressBar(){
        return this.progressBar;
    }
}
