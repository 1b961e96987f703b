/*
 * Edits an estimate that already exists, loaded through getInvoiceFromIntent. The getters pass the
 * loaded estimate, its items and its client to BaseInvoiceActivity, and substitute empty lists or
 * objects where those fields are null. onCreate copies the discount and tax types after the base
 * class is created. saveInvoice overwrites the stored document and its estimate summary under the
 * existing key. The options menu depends on the estimate's status.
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

public class ExistingEstimateActivity extends BaseInvoiceActivity {
   @Override
   protected void saveInvoice() {
      String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
      Map childUpdates = new HashMap();
      DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
      // The modification time is stamped before writing, so the document and the summary built
      // from it carry the same value.
      this.invoice2.setUpdated(System.currentTimeMillis());
      // Reuses the existing key. No key is pushed and no counter or settings value changes, unlike
      // the first save of a new estimate.
      childUpdates.put("/users/" + userId + "/invoices/" + this.invoice2.getInvoiceKey(), this.invoice2);
      childUpdates.put("/users/" + userId + "/estimate_summaries/" + this.invoice2.getInvoiceKey(), new InvoiceSummary(this.invoice2));
      // Both paths are written in a single update that is not awaited.
      mDatabase.updateChildren(childUpdates);
      this.signatureRenderer.uploadSignature(this.invoice2, this.signatureSvg);
   }

   @Override
   protected List getItems() {
      // Never returns null: an estimate without items yields an empty list.
      return this.getInvoiceFromIntent().getInvoiceItems() == null ? new ArrayList() : this.getInvoiceFromIntent().getInvoiceItems();
   }

   @Override
   protected void showDiscardDialog() {
      AlertDialog.Builder discardDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
      discardDialogBuilder.setTitle(this.getString(R.string.discard_existing_title));
      discardDialogBuilder.setMessage(this.getString(R.string.discard_existing_estimate_message));
      discardDialogBuilder.setNegativeButton(this.getString(R.string.btn_discard), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface discardDialog, int which) {
            ExistingEstimateActivity.this.tracker.send((new HitBuilders.EventBuilder()).setCategory(ExistingEstimateActivity.this.getAnalyticsCategory()).setAction("Discard").build());
            ExistingEstimateActivity.this.finish();
         }
      });
      discardDialogBuilder.setPositiveButton(this.getString(R.string.btn_save_draft), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface draftDialog, int which) {
            // Saves through the same saveInvoice path, so the draft overwrites the stored estimate
            // in place.
            ExistingEstimateActivity.this.saveInvoice();
            Toast.makeText(ExistingEstimateActivity.this, ExistingEstimateActivity.this.getString(R.string.success_save_estimate_draft), Toast.LENGTH_SHORT).show();
            ExistingEstimateActivity.this.tracker.send((new HitBuilders.EventBuilder()).setCategory(ExistingEstimateActivity.this.getAnalyticsCategory()).setAction("Draft").setLabel("From Discard Dialog").build());
            ExistingEstimateActivity.this.setResult(RESULT_OK);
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
      return R.layout.activity_existing_estimate;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The doc type is forced to 2 after loading, and the discount and tax types come from the
      // loaded estimate rather than defaults, before refreshItems runs.
      this.invoice2.setDocType(2);
      this.discountType = this.invoice2.getDiscountType();
      this.taxType = this.invoice2.getTaxType();
      this.refreshItems();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      Invoice invoice = this.invoice2;
      // Status 6 selects the closed-estimate menu; any other status, or no estimate at all, gets
      // the regular menu.
      if (invoice != null && invoice.getInvoiceStatus() == 6) {
         this.getMenuInflater().inflate(R.menu.menu_existing_estimate_closed, menu);
      } else {
         this.getMenuInflater().inflate(R.menu.menu_existing_estimate, menu);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected InvoicePayment getInvoicePayment() {
      return null;
   }

   @Override
   protected int getToolbarId() {
      return R.id.existing_estimate_toolbar;
   }

   @Override
   protected void bindViews() {
      this.invoiceNumberView.setText(this.getString(R.string.hint_estimate_number) + this.invoice2.getInvoiceNumber());
      if (this.invoice2.getInvoiceClient().getFullName() != null) {
         this.clientNameView.setText("" + this.invoice2.getInvoiceClient().getFullName());
      }

      if (this.invoice2.getInvoiceNote() != null && !this.invoice2.getInvoiceNote().isEmpty()) {
         // Unlike a new estimate, the note is shown here without the note prefix.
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
