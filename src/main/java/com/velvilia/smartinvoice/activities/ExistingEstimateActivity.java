package com.velvilia.smartinvoice.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.invoice.Invoice;
import app.invoice.InvoiceClient;
import app.invoice.InvoicePayment;
import app.invoice.InvoiceSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;

public class ExistingEstimateActivity extends BaseInvoiceActivity {
   @Override
   protected void saveInvoice() {
      String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
      Map childUpdates = new HashMap();
      DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
      this.invoice2.setUpdated(System.currentTimeMillis());
      childUpdates.put("/users/" + userId + "/invoices/" + this.invoice2.getInvoiceKey(), this.invoice2);
      childUpdates.put("/users/" + userId + "/estimate_summaries/" + this.invoice2.getInvoiceKey(), new InvoiceSummary(this.invoice2));
      mDatabase.updateChildren(childUpdates);
      this.signatureRenderer.uploadSignature(this.invoice2, this.signatureSvg);
   }

   @Override
   protected List getItems() {
      return this.getInvoiceFromIntent().getInvoiceItems() == null ? new ArrayList() : this.getInvoiceFromIntent().getInvoiceItems();
   }

   @Override
   protected void showDiscardDialog() {
      AlertDialog.Builder discardDialogBuilder = new AlertDialog.Builder(this, 2131886393);
      discardDialogBuilder.setTitle(this.getString(2131820765));
      discardDialogBuilder.setMessage(this.getString(2131820763));
      discardDialogBuilder.setNegativeButton(this.getString(2131820622), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface discardDialog, int which) {
            ExistingEstimateActivity.this.tracker.send((new HitBuilders.EventBuilder()).setCategory(ExistingEstimateActivity.this.getAnalyticsCategory()).setAction("Discard").build());
            ExistingEstimateActivity.this.finish();
         }
      });
      discardDialogBuilder.setPositiveButton(this.getString(2131820654), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface draftDialog, int which) {
            ExistingEstimateActivity.this.saveInvoice();
            Toast.makeText(ExistingEstimateActivity.this, ExistingEstimateActivity.this.getString(2131821158), Toast.LENGTH_SHORT).show();
            ExistingEstimateActivity.this.tracker.send((new HitBuilders.EventBuilder()).setCategory(ExistingEstimateActivity.this.getAnalyticsCategory()).setAction("Draft").setLabel("From Discard Dialog").build());
            ExistingEstimateActivity.this.setResult(-1);
            ExistingEstimateActivity.this.finish();
         }
      });
      discardDialogBuilder.create().show();
   }

   @Override
   protected String getAnalyticsCategory() {
      return "ExistingEstimate";
   }

   @Override
   protected InvoiceClient getInvoiceClient() {
      return this.getInvoiceFromIntent().getInvoiceClient() == null ? new InvoiceClient() : this.getInvoiceFromIntent().getInvoiceClient();
   }

   @Override
   protected Invoice getInvoice() {
      return this.getInvoiceFromIntent();
   }

   @Override
   protected int getContentLayoutId() {
      return 2131492900;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.invoice2.setDocType(2);
      this.discountType = this.invoice2.getDiscountType();
      this.taxType = this.invoice2.getTaxType();
      this.refreshItems();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      Invoice invoice = this.invoice2;
      if (invoice != null && invoice.getInvoiceStatus() == 6) {
         this.getMenuInflater().inflate(2131623941, menu);
      } else {
         this.getMenuInflater().inflate(2131623942, menu);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected InvoicePayment getInvoicePayment() {
      return null;
   }

   @Override
   protected int getToolbarId() {
      return 2131296603;
   }

   @Override
   protected void bindViews() {
      this.invoiceNumberView.setText(this.getString(2131821042) + this.invoice2.getInvoiceNumber());
      if (this.invoice2.getInvoiceClient().getFullName() != null) {
         this.clientNameView.setText("" + this.invoice2.getInvoiceClient().getFullName());
      }

      if (this.invoice2.getInvoiceNote() != null && !this.invoice2.getInvoiceNote().isEmpty()) {
         this.noteView.setText("" + this.invoice2.getInvoiceNote());
      }

   }

   @Override
   protected boolean isEstimate() {
      return true;
   }

   @Override
   protected boolean isPaymentVisible() {
      return true;
   }
}
