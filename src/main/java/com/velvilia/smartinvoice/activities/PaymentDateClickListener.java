/*
 * Opens a date picker for the payment date shown in paymentDialog, starting at the payment's
 * stored date or at today. The picked date is handled by PaymentDateSetListener, which reaches the
 * activity and the date view through this listener's fields.
 */
package com.velvilia.smartinvoice.activities;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

class PaymentDateClickListener implements View.OnClickListener {

    final BaseInvoiceActivity activity;
    final TextView dateView;

    PaymentDateClickListener(BaseInvoiceActivity activity, TextView dateView) {
        this.activity = activity;
        this.dateView = dateView;
    }

    @Override
    public void onClick(View v) {

        DatePickerDialog.OnDateSetListener date = new PaymentDateSetListener(this);

        Calendar calendar = Calendar.getInstance();
        // A date of zero or less counts as unset, so the picker opens on today.
        if (activity.invoice2.getInvoicePayment().getDatePaid() > 0)
            calendar.setTime(new Date(activity.invoice2.getInvoicePayment().getDatePaid()));

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date, year, month, day);
        datePickerDialog.show();
    }

}
