/*
 * Creates a new estimate on top of the shared editor in BaseInvoiceActivity. The estimate being
 * edited lives in invoice2; the field invoice holds only a copy restored from saved state. When
 * invoice is null, the getters return fresh objects. onCreate restores state before the base class
 * is created, then sets the doc type to 2 and the status to 5. saveInvoice writes the document and
 * its summary in one multi-path update, moves the counters only on the first save, and uploads the
 * signature; the discard dialog's draft button reuses it.
 */
package com.velvilia.smartinvoice.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;

public class EstimateActivity extends BaseInvoiceActivity {
   /**
    * Set only when state is restored and null for a fresh estimate. That null is how getItems,
    * getInvoiceClient, getInvoice, getInvoicePayment and bindViews tell the two cases apart.
    */
   private Invoice invoice;

   /**
    * With saved state, it takes the estimate serialized by onSaveInstanceState under the same key
    * and copies its discount and tax types; without saved state, the types start at 1 and 3.
    */
   private void restoreState(Bundle savedInstanceState) {
      if (savedInstanceState != null) {
         this.invoice = (Invoice)savedInstanceState.getSerializable(this.getString(R.string.key_invoice_model));
         this.discountType = this.invoice.getDiscountType();
         this.taxType = this.invoice.getTaxType();
      } else {
         this.discountType = 1;
         this.taxType = 3;
      }

   }

   @Override
   protected void saveInvoice() {
      String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
      Map childUpdates = new HashMap();
      DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
      // A later save of the same estimate (after a signature removal, say) writes over the first.
      boolean isNew = this.invoice2.getInvoiceKey() == null;
      // push() generates a new unique key under the user's invoices node; a key already on the
      // estimate is reused.
      String key = isNew ? mDatabase.child("users").child(userId).child("invoices").push().getKey() : this.invoice2.getInvoiceKey();
      this.invoice2.setInvoiceKey(key);
      childUpdates.put("/users/" + userId + "/invoices/" + key, this.invoice2);
      InvoiceSummary invoiceSummary = new InvoiceSummary(this.invoice2);
      invoiceSummary.setInvoiceKey(key);
      childUpdates.put("/users/" + userId + "/estimate_summaries/" + key, invoiceSummary);
      // Both paths go in one updateChildren call, so the document and its estimate summary are
      // written together; the write is not awaited.
      mDatabase.updateChildren(childUpdates);
      // The document counter moves only on the first save, so saving the same estimate twice does
      // not use up two numbers.
      if (isNew) this.incrementDocCounter();
      this.settings.setRecentInvoiceNumber(this.invoice2.getInvoiceNumber());
      this.settings.incrementInvoicesSaved();
      this.signatureRenderer.uploadSignature(this.invoice2, this.signatureSvg);
   }

   @Override
   protected List getItems() {
      if (this.invoice != null) {
         return this.invoice.getInvoiceItems();
      }

      return new ArrayList();
   }

   @Override
   protected void showDiscardDialog() {
      // Discard closes without saving. Save draft stores the estimate, shows a toast, reports a
      // Draft event and returns RESULT_OK to the caller.
      AlertDialog.Builder discardDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
      discardDialogBuilder.setTitle(this.getString(R.string.discard_new_estimate_title));
      discardDialogBuilder.setMessage(this.getString(R.string.discard_new_estimate_message));
      discardDialogBuilder.setNegativeButton(this.getString(R.string.btn_discard), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface discardDialog, int which) {
            EstimateActivity.this.tracker.send((new HitBuilders.EventBuilder()).setCategory(EstimateActivity.this.getAnalyticsCategory()).setAction("Discard").build());
            EstimateActivity.this.finish();
         }
      });
      discardDialogBuilder.setPositiveButton(this.getString(R.string.btn_save_draft), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface draftDialog, int which) {
            EstimateActivity.this.saveInvoice();
            Toast.makeText(EstimateActivity.this, EstimateActivity.this.getString(R.string.success_save_estimate_draft), Toast.LENGTH_SHORT).show();
            EstimateActivity.this.tracker.send((new HitBuilders.EventBuilder()).setCategory(EstimateActivity.this.getAnalyticsCategory()).setAction("Draft").setLabel("From Discard Dialog").build());
            EstimateActivity.this.setResult(RESULT_OK);
            EstimateActivity.this.finish();
         }
      });
      discardDialogBuilder.create().show();
   }

   @Override
   protected String getAnalyticsCategory() {
      return "Estimate";
   }

   @Override
   protected InvoiceClient getInvoiceClient() {
      if (this.invoice != null) {
         return this.invoice.getInvoiceClient();
      }

      return new InvoiceClient();
   }

   @Override
   protected Invoice getInvoice() {
      if (this.invoice != null) {
         return this.invoice;
      }

      // A fresh estimate is built from the user's settings.
      return new Invoice(this.settings);
   }

   @Override
   protected int getContentLayoutId() {
      return R.layout.activity_estimate;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Runs before super.onCreate, so the restored estimate and the discount and tax types are
      // already in place for anything the base class reads while it is created.
      this.restoreState(savedInstanceState);
      super.onCreate(savedInstanceState);
      // Set after the base class is created, so these values override whatever invoice2 started
      // with.
      this.invoice2.setDocType(2);
      this.invoice2.setInvoiceStatus(5);
      this.refreshItems();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_estimate, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saves the edited invoice2, not the starting copy, under the key that restoreState reads,
      // so a recreated screen gets the edits back.
      outState.putSerializable(this.getString(R.string.key_invoice_model), this.invoice2);
   }

   @Override
   protected InvoicePayment getInvoicePayment() {
      if (this.invoice != null) {
         return this.invoice.getInvoicePayment();
      }

      return new InvoicePayment();
   }

   @Override
   protected int getToolbarId() {
      return R.id.estimate_toolbar;
   }

   @Override
   protected void bindViews() {
      // Starts with the next number from settings; a restored estimate replaces it below with its
      // own number.
      this.invoiceNumberView.setText(this.getString(R.string.hint_estimate_number) + this.settings.getNextInvoiceNumber());
      // A restored estimate shows its own number, client and note.
      if (this.invoice != null) {
         this.invoiceNumberView.setText(this.getString(R.string.hint_estimate_number) + this.invoice2.getInvoiceNumber());
         if (this.invoice2.getInvoiceClient().getFullName() != null) {
            this.clientNameView.setText("" + this.invoice2.getInvoiceClient().getFullName());
         }

         if (this.invoice2.getInvoiceNote() != null && !this.invoice2.getInvoiceNote().isEmpty()) {
            this.noteView.setText(this.getString(R.string.note_prefix) + this.invoice2.getInvoiceNote());
         }
      }

   }

   @Override
   protected boolean isEstimate() {
      return true;
   }

   @Override
   protected boolean isPaymentVisible() {
      return false;
   }
}
