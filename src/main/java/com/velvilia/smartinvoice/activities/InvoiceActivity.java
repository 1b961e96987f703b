/*
 * Screen for creating a new invoice, built on BaseInvoiceActivity, which this class feeds through
 * overridden methods: layout and toolbar ids, flags, and the starting invoice, client, payment and
 * items. Those getters read invoiceData, which restoreInvoice fills from a saved Bundle before
 * super.onCreate and which onCreate then clears, so later calls build empty objects. The inherited
 * invoice2 is the model being edited. saveInvoice writes it and a summary to the Firebase Realtime
 * Database under the signed-in user, and onSaveInstanceState serializes it for the next restore.
 */
package com.velvilia.smartinvoice.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velvilia.smartinvoice.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.invoice.Invoice;
import app.invoice.InvoiceClient;
import app.invoice.InvoicePayment;
import app.invoice.InvoiceSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceActivity extends BaseInvoiceActivity
{
    /**
     * Invoice restored from saved state. It is null for a fresh invoice, and it is set to null
     * again once super.onCreate has returned.
     */
    private Invoice invoiceData;

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_invoice;
    }

    protected boolean isDiscountEnabled()
    {
        return false;
    }

    protected boolean isTaxEnabled()
    {
        return false;
    }

    @Override
    protected void saveInvoice()
    {
        // Requires a signed-in user, because getCurrentUser() returns null when nobody is signed
        // in.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> invoiceValues = new HashMap<String, Object>();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // The first save takes a new unique key from push(); a later save of the same invoice (after
        // a signature removal, say) writes over it.
        boolean isNew = invoice2.getInvoiceKey() == null;
        String invoiceKey = isNew ? ref.child("users").child(uid).child("invoices").push().getKey() : invoice2.getInvoiceKey();
        invoice2.setInvoiceKey(invoiceKey);
        // Both paths go into one updateChildren call, so the full invoice and its list summary are
        // written together as a single multi-path update under the same key.
        invoiceValues.put("/users/" + uid + "/invoices/" + invoiceKey, invoice2);
        InvoiceSummary summary = new InvoiceSummary(invoice2);
        summary.setInvoiceKey(invoiceKey);
        invoiceValues.put("/users/" + uid + "/invoice_summaries/" + invoiceKey, summary);
        ref.updateChildren(invoiceValues);
        // Only a first save advances the document counter. Writing over an existing key leaves the
        // counter unchanged.
        if (isNew) incrementDocCounter();
        settings.setRecentInvoiceNumber(invoice2.getInvoiceNumber());
        settings.incrementInvoicesSaved();

        // Runs after invoice2 has received its key, so the signature upload gets an invoice that
        // already carries the key it was saved under.
        signatureRenderer.uploadSignature(invoice2, signatureSvg);
    }

    @Override
    protected List getItems()
    {
        // A restored invoice keeps its line items. Otherwise the editor starts from a new, empty,
        // mutable list.
        if (invoiceData != null)
        {

            return invoiceData.getInvoiceItems();
        }
        else
        {
            return new ArrayList<>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the restored invoice and its discount and tax types are
        // already set while the base onCreate executes. The getters below see invoiceData only
        // during that window.
        restoreInvoice(savedInstanceState);

        super.onCreate(savedInstanceState);
        this.invoiceData = null;
        this.refreshItems();
    }

    private void restoreInvoice(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Reads the Invoice that onSaveInstanceState stored, so both methods must use the same
            // string resource as the key.
            invoiceData = (Invoice) savedInstanceState.getSerializable(getString(R.string.key_invoice_model));
            this.discountType = invoiceData.getDiscountType();
            this.taxType = invoiceData.getTaxType();
        }
        else
        {
            // A fresh invoice starts with fixed default discount and tax type codes.
            this.discountType = 1;
            this.taxType = 3;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_invoice, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void showDiscardDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.discard_new_invoice_title));
        builder.setMessage(getString(R.string.discard_new_invoice_message));
        // Negative button: it logs a Discard event under this screen's analytics category and
        // closes the screen without saving or setting a result.
        builder.setNegativeButton(getString(R.string.btn_discard), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory(getAnalyticsCategory()).setAction("Discard").build());
                InvoiceActivity.this.finish();
            }
        });
        builder.setPositiveButton(getString(R.string.btn_save_draft), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Status 1 is set before saveInvoice, so the draft is written with that status.
                // The caller then receives RESULT_OK.
                invoice2.setInvoiceStatus(1);
                saveInvoice();
                Toast.makeText(InvoiceActivity.this, getString(R.string.success_save_invoice_draft), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores invoice2, the model being edited, rather than invoiceData, so edits made on
        // screen are what restoreInvoice reads back.
        outState.putSerializable(getString(R.string.key_invoice_model), invoice2);
    }

    @Override
    protected int getToolbarId()
    {
        return R.id.quick_invoice_container;
    }

    @Override
    protected void bindViews()
    {
        // The issue date view is local and is always set to today's date. The restored branch
        // below never replaces it.
        TextView dateView = (TextView) findViewById(R.id.invoice_date);
        dueDateView = (TextView) findViewById(R.id.invoice_due);
        amountPaidView = (TextView) findViewById(R.id.invoice_amount);
        balanceDueView = (TextView) findViewById(R.id.balance_due_display);
        // By default the view shows the next free number and today's date. A restored invoice
        // shows its own number and due date instead.
        invoiceNumberView.setText(getString(R.string.hint_invoice_number) + settings.getNextInvoiceNumber());
        dateView.setText(dateFormat.format(new Date()));
        if (invoiceData != null)
        {
            dueDateView.setText(dateFormat.format(invoice2.getDateDue()));
            invoiceNumberView.setText(getString(R.string.hint_invoice_number) + invoice2.getInvoiceNumber());
            // Client name and note are written only when present, so missing values leave those
            // views as they are.
            if (invoice2.getInvoiceClient().getFullName() != null)
            {
                clientNameView.setText(invoice2.getInvoiceClient().getFullName() + "");
            }
            if (invoice2.getInvoiceNote() != null && !invoice2.getInvoiceNote().isEmpty())
            {
                noteView.setText(invoice2.getInvoiceNote() + "");
            }
        }
    }

    @Override
    protected String getAnalyticsCategory()
    {
        return "Invoice";
    }

    @Override
    protected Invoice getInvoice()
    {
        // With no restored data, each call to this and the two getters below builds a new default
        // object. The invoice is built from settings.
        if (invoiceData != null)
        {
            return invoiceData;
        }
        else
        {
            return new Invoice(settings);
        }
    }

    @Override
    protected InvoiceClient getInvoiceClient()
    {
        if (invoiceData != null)
        {
            return invoiceData.getInvoiceClient();
        }
        else
        {
            return new InvoiceClient();
        }
    }

    @Override
    protected InvoicePayment getInvoicePayment()
    {
        if (invoiceData != null)
        {
            return invoiceData.getInvoicePayment();
        }
        else
        {
            return new InvoicePayment();
        }
    }

    @Override
    protected boolean isPaymentVisible()
    {
        // The payment section is hidden, and isEstimate returns false, so this screen is treated
        // as an invoice.
        return false;
    }

    @Override
    protected boolean isEstimate()
    {
        return false;
    }
}
