/*
 * Stores the date picked for a payment as 23:59:59.999 on that day, shows it in the dialog's date
 * view with the activity's format, and writes it at once to both the payment and invoice2, before
 * the payment dialog is saved or cancelled.
 */
package com.velvilia.smartinvoice.activities;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class PaymentDateSetListener implements DatePickerDialog.OnDateSetListener {

    final PaymentDateClickListener clickListener;

    PaymentDateSetListener(PaymentDateClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {

        Calendar dateSelected = Calendar.getInstance();
        dateSelected.set(year, monthOfYear, dayOfMonth);
        dateSelected.set(Calendar.HOUR_OF_DAY, 23);
        dateSelected.set(Calendar.MINUTE, 59);
        dateSelected.set(Calendar.SECOND, 59);
        dateSelected.set(Calendar.MILLISECOND, 999);

        clickListener.dateView.setText(clickListener.activity.dateFormat.format(dateSelected.getTimeInMillis()));

        clickListener.activity.invoice2.getInvoicePayment().setDatePaid(dateSelected.getTimeInMillis());
        // Setting invoice2's paid date as well lets computePaymentStatus, which reads it, see the
        // new date.
        clickListener.activity.invoice2.setDatePaid(dateSelected.getTimeInMillis());
    }

}
