/*
 * Holds the shared editing screen for an invoice or estimate. onCreate takes the document from the
 * subclass hooks and binds the common summary views. Later edits arrive through dialogs, the
 * signature launcher and child activities started with request codes 1001 and 1002. Edits change
 * invoice2 in place, and most set hasChanges, so back or home asks the subclass before leaving.
 * recalculateTotals derives subtotal, discount, tax, total and balance from invoice2's items and
 * the discountType and taxType fields, writing each figure to the screen and to invoice2. Menu
 * actions save through the subclass, delete or copy records with multi-path database updates, or
 * hand invoice2 to InvoicePdfCreator after a storage permission check.
 */
package com.velvilia.smartinvoice.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.invoice.store.BusinessDetailsRepository;
import app.invoice.store.SignatureStorage;

import com.velvilia.smartinvoice.GoogleAnalyticsApp;
import com.velvilia.smartinvoice.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import app.invoice.AccountInfo;
import app.invoice.BusinessDetails;
import app.invoice.Invoice;
import app.invoice.InvoiceClient;
import app.invoice.InvoiceItem;
import app.invoice.InvoicePayment;
import app.invoice.InvoiceSummary;

import app.check.InvoiceCopier;

import app.invoice.util.CurrencyFormats;
import app.invoice.util.DialogFocus;
import app.invoice.util.DialogHelper;
import app.invoice.util.InvoicePdfCreator;
import app.invoice.util.InvoicePreferences;
import app.invoice.util.ReminderStore;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.Dispatchers;

import app.billing.BaseActivity;

public abstract class BaseInvoiceActivity extends BaseActivity {

    /**
     * Working discount mode read by recalculateTotals and applyDiscount: 1 none, 2 per item, 3
     * percentage of the subtotal, 4 flat amount. Any other value, such as the int default 0,
     * matches no case and gives no discount. discountDialog changes it on each radio click and
     * resets it from invoice2 on dismiss.
     */
    protected int discountType;
    /**
     * Working tax mode read by recalculateTotals: 1 none, 2 on the discounted total, 3 on taxable
     * items only, 4 deducted, where the tax is subtracted from the total instead of added.
     * taxDialog changes it on each radio click and resets it from invoice2 on dismiss. A value
     * outside 1 to 4 gives zero tax.
     */
    protected int taxType;

    /**
     * The document being edited, set once in onCreate from getInvoice. Dialogs, the totals and the
     * payment date listeners in this package change it in place. It is the object that gets saved,
     * deleted, copied and printed.
     */
    protected Invoice invoice2;

    /**
     * Source of the currency symbol, the date pattern and the default tax rate; it is also handed
     * to every InvoicePdfCreator.
     */
    protected InvoicePreferences settings;

    /**
     * Formats the due, signed and paid dates; PaymentDateSetListener uses it too.
     */
    protected SimpleDateFormat dateFormat;

    // Views
    private Toolbar toolbar;
    /**
     * Holds one inflated row per invoice item; refreshItems empties and refills it.
     */
    protected LinearLayout itemsContainer;
    protected TextView invoiceNumberView;
    protected TextView clientNameView;
    /**
     * Bound by a subclass in bindViews; invoiceDueDateDialog writes the chosen date here.
     */
    protected TextView dueDateView;
    protected TextView itemSummaryView;
    protected TextView itemAmountView;
    protected TextView subtotalView;
    protected TextView discountView;
    protected TextView taxView;
    protected TextView totalView;
    /**
     * Neither this view nor balanceDueView is bound in bindSharedViews. A subclass must bind both
     * in bindViews whenever the document type is not 2, because recalculateTotals writes them in
     * that case.
     */
    protected TextView amountPaidView;
    protected TextView balanceDueView;
    protected TextView noteView;
    protected TextView signatureDateView;
    protected TextView discountLabelView;
    protected TextView taxLabelView;
    /**
     * Registered during field initialisation, before the activity starts, as the activity result
     * API requires. Results go to onSignatureResult.
     */
    protected ActivityResultLauncher<Intent> signatureLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSignatureResult(result));


    // Objects
    protected Tracker tracker;
    /**
     * Remembers whether the email tutorial dialog has been confirmed.
     */
    private ReminderStore tutorialPrefs;
    /**
     * Turns a signature into a bitmap, either by rendering an SVG string or by downloading the
     * stored signature for an invoice.
     */
    protected SignatureStorage signatureRenderer;
    /**
     * Signature SVG from the intent or from SignatureActivity; null when there is none. While it
     * is set, updateSignatureView renders from it instead of downloading, and keepInitialBitmap
     * leaves signatureBitmap alone.
     */
    public String signatureSvg;
    /**
     * Id of the signed-in user; every database path used here contains it.
     */
    private String userId;
    /**
     * Set once a payment has been saved in this activity. Only after that does paymentDialog
     * prefill the amount.
     */
    private boolean paymentEntered;
    /**
     * True once the document has a client with a full name. It decides between the change-client
     * dialog and plain client selection.
     */
    private boolean clientAssigned;
    /**
     * False until a tax rate is confirmed here. Until then taxDialog shows the default rate from
     * settings instead of invoice2's rate.
     */
    private boolean taxRateEdited;
    /**
     * When true, back and home call showDiscardDialog instead of finishing.
     */
    private boolean hasChanges;

    /**
     * Signature image handed to InvoicePdfCreator. It is null when the document is unsigned and
     * may still be null while a download is pending.
     */
    private Bitmap signatureBitmap;
    /**
     * Loads the business details through a suspending call; see loadBusinessDetails.
     */
    private BusinessDetailsRepository detailsLoader;

    // Abstract methods
    protected abstract int getContentLayoutId();

    /**
     * Called last in onCreate, after invoice2 is set and the shared views are bound, so a subclass
     * can bind its own views and fill them from invoice2.
     */
    protected abstract void bindViews();

    /**
     * Id of the toolbar in the content layout; setupToolbar makes it the action bar.
     */
    protected abstract int getToolbarId();

    /**
     * Called twice in onCreate. Its result replaces invoice2's client, and a non-null full name
     * marks the client as already assigned.
     */
    protected abstract InvoiceClient getInvoiceClient();

    /**
     * Called once, early in onCreate; every later step works on the object it returns.
     */
    protected abstract Invoice getInvoice();

    /**
     * Raw list of InvoiceItem objects. It becomes invoice2's item list, which refreshItems and
     * recalculateTotals iterate.
     */
    protected abstract List getItems();

    /**
     * Becomes invoice2's payment. When it is null, recalculateTotals creates a zero payment for
     * non-estimates.
     */
    protected abstract InvoicePayment getInvoicePayment();

    /**
     * Category attached to most analytics events sent from this screen.
     */
    protected abstract String getAnalyticsCategory();

    /**
     * Decides between the action_email/action_share ids and the email/shareLink ids when an action
     * is resumed. When it returns true, incrementDocCounter returns without doing anything.
     */
    protected abstract boolean isPaymentVisible();

    /**
     * Decides whether deletion removes the record under estimate_summaries or under
     * invoice_summaries.
     */
    protected abstract boolean isEstimate();

    /**
     * Persists invoice2. It is called after the status changes for mark as paid, drafts, sending
     * and sharing, and after signature removal.
     */
    protected abstract void saveInvoice();

    /**
     * Shown instead of finishing when hasChanges is true.
     */
    protected abstract void showDiscardDialog();

    /**
     * The steps run in a fixed order. invoice2 must exist before the signature download and the
     * setters below, and the shared views must be bound before bindViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentLayoutId());

        // Requires a signed-in user; with none, getCurrentUser returns null and this line throws.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        settings = new InvoicePreferences(this);
        tutorialPrefs = new ReminderStore(this);
        signatureRenderer = new SignatureStorage();
        detailsLoader = new BusinessDetailsRepository();

        setupToolbar();
        initAnalytics();

        invoice2 = getInvoice();

        // Asynchronous. The callback may run after the views are bound; it keeps a bitmap that
        // updateSignatureView rendered from a new signature.
        signatureRenderer.downloadSignature(invoice2, bitmap -> keepInitialBitmap((Bitmap) bitmap));

        // These replace whatever client, items and payment invoice2 already held with the
        // subclass's values.
        invoice2.setInvoiceClient(getInvoiceClient());
        invoice2.setInvoiceItems(getItems());
        invoice2.setInvoicePayment(getInvoicePayment());

        clientAssigned = getInvoiceClient().getFullName() != null;
        // Shows a progress message, and fills invoice2's business details only if it has none.
        loadBusinessDetails();

        // Set before bindSharedViews, so updateSignatureView can render from this SVG instead of
        // loading from storage.
        signatureSvg = getIntent().getStringExtra("signatureSvg");

        // Apply custom currency symbol
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setCurrencySymbol(settings.getCurrencyUnicode());

        // Must be created before bindSharedViews, because updateSignatureView formats the signed date
        // with it.
        dateFormat = new SimpleDateFormat(settings.getDateFormat());

        bindSharedViews();
        bindViews();

    }

    /**
     * Finds the views that every subclass layout shares, puts placeholder text in the sample item
     * line and shows the signature state. It reads signatureSvg, dateFormat and invoice2, all set
     * earlier in onCreate.
     */
    private void bindSharedViews() {
        itemsContainer = findViewById(R.id.itemsContainer);
        invoiceNumberView = findViewById(R.id.invoice_number);
        clientNameView = findViewById(R.id.client_name);
        itemSummaryView = findViewById(R.id.quantityAndRate);
        // The placeholder reads as quantity 1 at a zero rate, formatted by CurrencyFormats.
        itemSummaryView.setText(CurrencyFormats.formatDecimal(1) + " x " + CurrencyFormats.formatCurrency(0));
        itemAmountView = findViewById(R.id.itemAmount);
        itemAmountView.setText(CurrencyFormats.formatCurrency(0));
        subtotalView = findViewById(R.id.invoice_subtotal);
        discountView = findViewById(R.id.invoice_discount);
        taxView = findViewById(R.id.invoice_tax);
        totalView = findViewById(R.id.invoice_total);
        noteView = findViewById(R.id.attached_note);
        signatureDateView = findViewById(R.id.dateSigned);
        // Tapping the signed date opens SignatureActivity.
        signatureDateView.setOnClickListener(v -> openSignature(v));
        discountLabelView = findViewById(R.id.labelDiscount);
        taxLabelView = findViewById(R.id.labelTax);

        updateSignatureView(invoice2);


    }

    /**
     * Reads the Serializable invoice stored under key_invoice_model. onSignatureResult writes
     * invoice2 back under the same key, so after a saved signature this returns the invoice with
     * its new signed date.
     */
    protected Invoice getInvoiceFromIntent() {
        return (Invoice) getIntent().getSerializableExtra(getString(R.string.key_invoice_model));
    }


    /**
     * Rebuilds every item row from invoice2's list and then recalculates the totals. With a null
     * item list it does nothing at all, so the totals stay as they were.
     */
    protected void refreshItems() {

        if (invoice2.getInvoiceItems() != null) {
            // Emptying the container first keeps rows from piling up, since this runs after every
            // edit.
            if (itemsContainer != null)
                itemsContainer.removeAllViews();

            for (InvoiceItem invoiceItem : invoice2.getInvoiceItems()) {
                View itemView = getLayoutInflater().inflate(R.layout.layout_invoice_item_view, itemsContainer, false);
                // The item is attached to its row as a tag, so the click handlers act on the item
                // that the row shows.
                itemView.setTag(R.id.itemTag, invoiceItem);

                TextView title = (TextView) itemView.findViewById(R.id.item_name);
                title.setText(invoiceItem.getTitle());

                TextView quantityAndRate = (TextView) itemView.findViewById(R.id.quantity_and_rate);
                quantityAndRate.setText(CurrencyFormats.formatDecimal(invoiceItem.getQuantity()) + " x " + CurrencyFormats.formatCurrency(invoiceItem.getRate()));

                TextView amount = (TextView) itemView.findViewById(R.id.item_amount);
                String tax = "";
                // An asterisk in front of the amount marks a non-taxable item.
                if (!invoiceItem.isTaxable()) {
                    tax = "*";
                }
                // The line amount is quantity times rate with no discount; for example, 2 x 7.50
                // shows 15.00 formatted as currency.
                amount.setText(tax + CurrencyFormats.formatCurrency(invoiceItem.getQuantity() * invoiceItem.getRate()));

                itemView.setTag(R.id.itemTag, invoiceItem);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InvoiceItem taggedItem = (InvoiceItem) v.getTag(R.id.itemTag);
                        // Editing changes the item in place and then rebuilds the rows.
                        editItemDialog(taggedItem);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        InvoiceItem invoiceItem = (InvoiceItem) v.getTag(R.id.itemTag);
                        // A long press asks before removing the item. Returning true consumes the
                        // event, so no click follows.
                        confirmDeleteItem(invoiceItem);
                        return true;
                    }
                });

                itemsContainer.addView(itemView);
            }

            // Totals follow every rebuild, so adding, editing or removing items keeps the figures
            // current.
            recalculateTotals();
        }
    }

    /**
     * A document that has a client offers to change or edit it; otherwise ClientSelectionActivity
     * opens. Both paths return through onActivityResult with request code 1002.
     */
    public void addClientButton(View view) {
        if (clientAssigned) {
            updateAssignedClientDialog(view);
        } else {
            startActivityForResult(new Intent(BaseInvoiceActivity.this, ClientSelectionActivity.class), 1002);
        }
    }

    /**
     * Items picked in AddInvoiceItemActivity come back under request code 1001.
     */
    public void addItemOnClickButton(View view) {
        Intent intent = new Intent(this, AddInvoiceItemActivity.class);
        startActivityForResult(intent, 1001);
    }

    /**
     * Radio clicks change discountType at once; invoice2 receives the type only through
     * applyDiscount, and a dialog closed without it takes invoice2's type back.
     */
    public void discountDialog(View view) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view1 = layoutInflater.inflate(R.layout.layout_dialogue_discount, null);
        alertDialogBuilder.setView(view1);
        final EditText discount = (EditText) view1.findViewById(R.id.editDiscountRate);
        RadioButton noDiscount = (RadioButton) view1.findViewById(R.id.discountType_none);
        RadioButton itemDiscount = (RadioButton) view1.findViewById(R.id.discountType_items);
        RadioButton totalDiscount = (RadioButton) view1.findViewById(R.id.discountType_total_percentage);
        final RadioButton flatDiscount = (RadioButton) view1.findViewById(R.id.discountType_total_flat);

        // Preselects the radio button for the working type. Only percentage and flat modes show
        // the rate field, prefilled with invoice2's stored discount.
        switch (discountType) {

            case 1: // no discount
                noDiscount.setChecked(true);
                discount.setVisibility(View.GONE);
                break;

            case 2: // discount per item
                itemDiscount.setChecked(true);
                discount.setVisibility(View.GONE);
                break;

            case 3: // percentage of the total
                totalDiscount.setChecked(true);
                discount.setVisibility(View.VISIBLE);
                discount.setText(CurrencyFormats.formatDecimal(invoice2.getDiscount()));
                break;

            case 4: // flat amount
                flatDiscount.setChecked(true);
                discount.setVisibility(View.VISIBLE);
                discount.setText(CurrencyFormats.formatDecimal(invoice2.getDiscount()));
                break;

        }


        noDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discountType = 1;
                if (discount.getVisibility() == View.VISIBLE) {
                    discount.setVisibility(View.GONE);
                }
            }
        });

        itemDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                discountType = 2;
                if (discount.getVisibility() == View.VISIBLE) {
                    discount.setVisibility(View.GONE);
                }

            }
        });

        totalDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                discountType = 3;
                if (discount.getVisibility() == View.GONE) {
                    discount.setVisibility(View.VISIBLE);
                }
                // The hint is what tells percentage and flat amounts apart, since both modes use
                // the same field.
                discount.setHint(getString(R.string.percentageHint));
            }
        });

        flatDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                discountType = 4;
                if (discount.getVisibility() == View.GONE) {
                    discount.setVisibility(View.VISIBLE);
                }
                discount.setHint(getString(R.string.flat_amount_hint));
            }
        });

        alertDialogBuilder.setTitle(getString(R.string.discount_total_invoice));
        // Any close, including one after the positive button, resets discountType from invoice2.
        // After a successful apply the two already match; after an empty-rate error the choice
        // made in the dialog is dropped.
        alertDialogBuilder.setOnDismissListener(dialog -> discountType = invoice2.getDiscountType());

        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // None and per-item modes store a zero invoice-level discount. Per-item rates stay
                // on the items and are summed in recalculateTotals.
                if (discountType == 1 || discountType == 2) {
                    applyDiscount(0.00);
                    String discountLabel = discountType == 1 ? "No Discount" : "Discount Per Item";
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getAnalyticsCategory())
                            .setAction("Set Discount")
                            .setLabel(discountLabel)
                            .build());
                } else if (TextUtils.isEmpty(discount.getText())) {
                    // Percentage and flat modes need a value. With an empty field nothing is
                    // applied, and the dismiss listener reverts the mode.
                    Toast.makeText(BaseInvoiceActivity.this, getString(R.string.error_discount), Toast.LENGTH_LONG).show();

                } else {

                    // The parsed value is a percent for mode 3 and an amount for mode 4.
                    double discountRate = CurrencyFormats.parseNumber(discount).doubleValue();

                    applyDiscount(discountRate);

                    hasChanges = true;
                    String discountLabel = discountType == 3 ? "Percentage" : "Flat Amount";
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getAnalyticsCategory())
                            .setAction("Set Discount")
                            .setLabel(discountLabel)
                            .build());
                }
            }
        });

        alertDialogBuilder.create().show();
    }

    /**
     * Sets the discount label, stores the mode and amount on invoice2 and recalculates. Only mode
     * 3 puts the rate in the label: 12.5 becomes 0.125 and is shown as 12.50% in the default
     * locale's percent style.
     */
    private void applyDiscount(Double amount) {
        switch (discountType) {

            case 4:
                discountLabelView.setText(getString(R.string.discount));
                break;
            case 2:
                discountLabelView.setText(getString(R.string.discount));
                break;
            case 1:
                discountLabelView.setText(getString(R.string.discount));
                break;
            case 3:
                NumberFormat percentFormat = NumberFormat.getPercentInstance(Locale.getDefault());
                percentFormat.setMinimumFractionDigits(2);
                discountLabelView.setText(getString(R.string.discount) + "(" + percentFormat.format((amount / 100)) + ")");
                break;

        }
        // Writing the type here is what lets the dismiss listener keep the new mode.
        invoice2.setDiscountType(discountType);
        invoice2.setDiscount(amount);
        recalculateTotals();
        hasChanges = true;
    }

    /**
     * Edits one item in place. On save each field is applied on its own: an empty rate shows an
     * error, yet the quantity, title, description and taxable flag are still stored.
     */
    private void editItemDialog(final InvoiceItem invoiceItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_dialogue_edit_item, null);
        builder.setView(dialogView);
        LinearLayout discountLayout = (LinearLayout) dialogView.findViewById(R.id.discountLayout);
        final EditText titleEdit = (EditText) dialogView.findViewById(R.id.edit_item_title);
        final EditText rateEdit = (EditText) dialogView.findViewById(R.id.edit_item_rate);
        final EditText descriptionEdit = (EditText) dialogView.findViewById(R.id.edit_item_description);
        final EditText quantityEdit = (EditText) dialogView.findViewById(R.id.edit_item_quantity);
        final EditText discountEdit = (EditText) dialogView.findViewById(R.id.editDiscountRate);
        final CheckBox taxableCheck = (CheckBox) dialogView.findViewById(R.id.checkbox_taxable);

        // The per-item discount field is only shown for per-item discounts
        if (discountType == 2) {
            discountLayout.setVisibility(View.VISIBLE);
            // Only a positive stored discount is prefilled; zero leaves the field empty.
            if (invoiceItem.getDiscount() > 0.0) {
                discountEdit.setText(CurrencyFormats.formatDecimal(invoiceItem.getDiscount()));
            }
        }

        if (invoiceItem != null) {
            titleEdit.setText(invoiceItem.getTitle());
            rateEdit.setText(CurrencyFormats.formatDecimal(invoiceItem.getRate()));
            descriptionEdit.setText(invoiceItem.getDescription());
            quantityEdit.setText(CurrencyFormats.formatDecimal(invoiceItem.getQuantity()));
        }

        if (invoiceItem.isTaxable()) {
            taxableCheck.setChecked(true);
        }

        builder.setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taxable is stored as 1 or 0; mode 3 tax in recalculateTotals reads it through
                // isTaxable.
                if (taxableCheck.isChecked()) {
                    invoiceItem.setTaxable(1);
                } else {
                    invoiceItem.setTaxable(0);
                }
                invoiceItem.setTitle(titleEdit.getText().toString());
                invoiceItem.setDescription(descriptionEdit.getText().toString());

                if (!TextUtils.isEmpty(rateEdit.getText())) {
                    double rate = CurrencyFormats.parseNumber(rateEdit).doubleValue();
                    invoiceItem.setRate(rate);
                    refreshItems();
                    recalculateTotals();
                    hasChanges = true;
                } else {
                    Toast.makeText(BaseInvoiceActivity.this, getString(R.string.error_rate_empty), Toast.LENGTH_LONG).show();
                }

                if (!TextUtils.isEmpty(quantityEdit.getText())) {
                    double quantity = CurrencyFormats.parseNumber(quantityEdit).doubleValue();
                    invoiceItem.setQuantity(quantity);
                    refreshItems();
                    recalculateTotals();
                    hasChanges = true;
                } else {
                    Toast.makeText(BaseInvoiceActivity.this, getString(R.string.error_quantity_empty), Toast.LENGTH_LONG).show();
                }

                // The item's own type is set to 2 together with the rate, because
                // recalculateTotals counts a per-item discount only on items whose type is 2. In
                // any other mode the discount field is ignored.
                if (!TextUtils.isEmpty(discountEdit.getText()) && discountType == 2) {
                    double itemDiscount = CurrencyFormats.parseNumber(discountEdit).doubleValue();
                    invoiceItem.setDiscount(itemDiscount);
                    invoiceItem.setDiscountType(2);
                    refreshItems();
                    recalculateTotals();
                    hasChanges = true;
                } else if (discountType == 2) {
                    Toast.makeText(BaseInvoiceActivity.this, getString(R.string.error_discount), Toast.LENGTH_LONG).show();
                }

                // Document type 1 reports as an invoice item and anything else as an estimate
                // item.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(invoice2.getDocType() == 1 ? "InvoiceItem" : "EstimateItem")
                        .setAction("Edit Quantity")
                        .build());
            }
        });

        Dialog dialog = builder.create();
        DialogFocus.showWithInitialFocus(dialog, titleEdit);
        dialog.show();
    }

    /**
     * Derives every money figure from invoice2's items and the working discountType and taxType,
     * writing each one to its view and to invoice2. Example: items 2 x 10 and 1 x 30 give a
     * subtotal of 50. Mode 3 at 10 gives a discount of 5. Tax mode 2 at 8 gives 0.08 x 45 = 3.60.
     * The total is 48.60, and 20 paid leaves 28.60 due.
     */
    protected void recalculateTotals() {
        double subTotal = 0;
        double discountTotal = 0;
        double taxTotal = 0;
        double invoiceTotal = 0;
        double amountPaid = 0.00;

        // Requires a non-null item list; refreshItems checks this before calling.
        for (InvoiceItem cartItem : invoice2.getInvoiceItems()) {
            subTotal += cartItem.getQuantity() * cartItem.getRate();
        }

        subtotalView.setText(CurrencyFormats.formatCurrency(subTotal));
        invoice2.setInvoiceSubtotal(subTotal);


        switch (discountType) {

            case 4: // flat amount
                // A flat discount is the stored amount itself; for example, 5 off any subtotal.
                discountTotal = invoice2.getDiscount();
                break;
            case 2: // discount per item
                // Per-item discounts count only while invoice2's stored type is not 1, and only
                // for items whose own type is 2. Each rate is a percent of that line; for example,
                // 1 x 30 at 10 adds 3.
                if (invoice2.getDiscountType() != 1) {
                    for (InvoiceItem cartItem : invoice2.getInvoiceItems()
                    ) {

                        if (cartItem.getDiscountType() == 2)
                            discountTotal += (cartItem.getQuantity() * cartItem.getRate()) * (cartItem.getDiscount() / 100);
                    }
                }
                break;
            case 1: // no discount
                break;
            case 3: // percentage of the subtotal
                // Percent of the subtotal: 10 on 50 gives 5.
                discountTotal = (invoice2.getDiscount() / 100) * subTotal;
                break;

        }

        discountView.setText(CurrencyFormats.formatCurrency(discountTotal));
        invoice2.setInvoiceDiscountAmount(discountTotal);


        switch (taxType) {

            case 1: // no tax
                break;
            case 4: // deducted
                // Deducted tax uses the same discounted base as mode 2; the difference comes at
                // the total, where the tax is subtracted.
                double deductedTotal = (subTotal - discountTotal);
                taxTotal = (invoice2.getTaxRate() / 100) * deductedTotal;
                break;
            case 3: // per taxable item
                // Mode 3 sums only the taxable lines, before any discount, and then applies the
                // rate; for example, taxable lines of 20 at 8 give 1.60.
                for (InvoiceItem cartItem : invoice2.getInvoiceItems()) {
                    if (cartItem.isTaxable()) {
                        taxTotal += cartItem.getQuantity() * cartItem.getRate();
                    }
                }

                taxTotal = (invoice2.getTaxRate() / 100) * taxTotal;
                break;
            case 2: // on the total
                double totalDiscount = subTotal - discountTotal;
                taxTotal = (invoice2.getTaxRate() / 100) * totalDiscount;
                break;
        }

        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(2);

        // The label gets the rate as a percent with two decimals plus a closing parenthesis after
        // the tax_label text; for example, a rate of 8 shows 8.00%).
        taxLabelView.setText(getString(R.string.tax_label) + percentFormat.format((invoice2.getTaxRate() / 100)) + ")");
        taxView.setText(CurrencyFormats.formatCurrency(taxTotal));
        invoice2.setInvoiceTaxAmount(taxTotal);


        // With the example figures, deducted tax gives 50 - 5 - 3.60 = 41.40 instead of 48.60.
        if (taxType == 4) {
            invoiceTotal = subTotal - discountTotal - taxTotal;
        } else {
            invoiceTotal = subTotal - discountTotal + taxTotal;
        }

        totalView.setText(CurrencyFormats.formatCurrency(invoiceTotal));
        invoice2.setInvoiceTotal(invoiceTotal);


        // Type 2 documents take the total as the balance and leave the paid views untouched.
        if (invoice2.getDocType() == 2) {
            invoice2.setBalanceDue(invoiceTotal);
        } else {

            // Creates a payment with a 0.00 amount when none exists, so the paid figure reads as
            // zero and later code can read the payment without a null check.
            if (invoice2.getInvoicePayment() == null) {
                invoice2.setInvoicePayment(new InvoicePayment(0.00, 0L, System.currentTimeMillis()));
            }

            amountPaid = invoice2.getInvoicePayment().getPaymentAmount();
            amountPaidView.setText(CurrencyFormats.formatCurrency(amountPaid));
            invoice2.setInvoiceAmountPaid(amountPaid);

            // The balance goes negative when more was paid than the total; isPaidInFull treats
            // that as paid.
            double balanceDue = invoiceTotal - amountPaid;
            invoice2.setBalanceDue(balanceDue);
            balanceDueView.setText(CurrencyFormats.formatCurrency(balanceDue));

        }

    }

    /**
     * Counts a balance of up to 0.01, or any overpayment, as paid; for example, 0.004 left is paid
     * and 0.02 is not.
     */
    private boolean isPaidInFull() {
        return invoice2.getBalanceDue() <= 0.01;
    }

    /**
     * Returns 3 when paid in full. When unpaid, it returns 2 while now is before the due date, and
     * 4 once the paid date is after the due date or the due date has passed with no paid date. Any
     * other unpaid case returns 2; for example, unpaid with the due date passed and a paid date
     * set before the due date gives 2.
     */
    protected int computePaymentStatus() {

        if (!isPaidInFull() && Calendar.getInstance().getTimeInMillis() < invoice2.getDateDue()) {
            return 2;
        } else if (isPaidInFull()) {
            return 3;
        } else if (!isPaidInFull() && invoice2.getDatePaid() > invoice2.getDateDue()) {
            return 4;
        } else if (!isPaidInFull() && Calendar.getInstance().getTimeInMillis() > invoice2.getDateDue() && invoice2.getDatePaid() <= 0) {
            return 4;
        }

        return 2;
    }

    /**
     * Writes a new invoice through saveNewInvoice first, so it reads invoice2 before the status
     * and balance change below. This document then gets status 6 and a zero balance and is saved;
     * the caller receives this document's summary and the new invoice.
     */
    private void markAsPaid() {
        Invoice newInvoice = saveNewInvoice();
        invoice2.setInvoiceStatus(6);
        invoice2.setBalanceDue(0.00);
        saveInvoice();
        Intent data = new Intent();
        data.putExtra(getString(R.string.key_request_code), R.id.ACTION_MAKE_INVOICE);
        data.putExtra(getString(R.string.key_updated_invoice), new InvoiceSummary(invoice2));
        data.putExtra(getString(R.string.key_invoice_model), newInvoice);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The picker opens on the stored due date, or on today when none is set (0 or less).
     */
    public void invoiceDueDateDialog(View view) {

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                Calendar dateSelected = Calendar.getInstance();
                dateSelected.set(year, monthOfYear, dayOfMonth);
                // Due dates are stored as the last millisecond of the chosen day in the local
                // zone, so computePaymentStatus treats the whole day as before the due date.
                dateSelected.set(Calendar.HOUR_OF_DAY, 23);
                dateSelected.set(Calendar.MINUTE, 59);
                dateSelected.set(Calendar.SECOND, 59);
                dateSelected.set(Calendar.MILLISECOND, 999);
                invoice2.setDateDue(dateSelected.getTimeInMillis());
                dueDateView.setText(dateFormat.format(dateSelected.getTimeInMillis()));
                hasChanges = true;
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getAnalyticsCategory())
                        .setAction("Set Date")
                        .build());

            }
        };

        Calendar calendar = Calendar.getInstance();
        if (invoice2.getDateDue() > 0)
            calendar.setTime(new Date(invoice2.getDateDue()));

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, date, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Hint and title follow the document type: 1 uses the invoice wording, anything else the
     * estimate wording.
     */
    public void invoiceNumberDialog(View view) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view1 = layoutInflater.inflate(R.layout.layout_dialogue_invoice_number, null);
        alertDialogBuilder.setView(view1);
        EditText number = (EditText) view1.findViewById(R.id.edit_invoice_number);
        number.setHint(getString(invoice2.getDocType() == 1 ? R.string.invoice_number_hint : R.string.estimate_number_hint));
        alertDialogBuilder.setTitle(getString(invoice2.getDocType() == 1 ? R.string.invoice_number : R.string.estimate_number));

        final EditText numberEdit = number;
        alertDialogBuilder.setPositiveButton(getString(R.string.ok_btn_name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                try {
                    // All whitespace is removed, so INV 00 12 is stored as INV0012, and input made
                    // only of spaces counts as empty.
                    String num = numberEdit.getText().toString().replaceAll("\\s+", "");

                    if (num.isEmpty()) {

                        Toast.makeText(BaseInvoiceActivity.this, invoice2.getDocType() == 1 ? getString(R.string.invoice_number_error) : getString(R.string.estimate_number_error), Toast.LENGTH_LONG).show();
                    } else {
                        if (invoice2.getDocType() == 1) {
                            // The header shows the number with an invoice or estimate prefix,
                            // while invoice2 stores it without one.
                            invoiceNumberView.setText(getString(R.string.hint_invoice_number) + num);
                        } else {
                            invoiceNumberView.setText(getString(R.string.hint_estimate_number) + num);
                        }
                        invoice2.setInvoiceNumber(num);
                        hasChanges = true;
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getAnalyticsCategory())
                                .setAction("Update Invoice Number")
                                .build());
                    }


                } catch (Exception e) {
                    // Any exception while reading or storing the number shows a separate error
                    // message.
                    Toast.makeText(BaseInvoiceActivity.this, getString(R.string.invoice_number_error2), Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialogBuilder.setView(view1);

        Dialog dialog = alertDialogBuilder.create();
        DialogFocus.showWithInitialFocus(dialog, numberEdit);
        dialog.show();
    }

    /**
     * Prefills the current note and lets the field wrap, showing up to five lines. Saving empty
     * text leaves the existing note unchanged.
     */
    public void noteDialog(View view) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view1 = layoutInflater.inflate(R.layout.layout_dialogue_note, null);
        alertDialogBuilder.setView(view1);
        EditText notes = (EditText) view1.findViewById(R.id.note_client);
        notes.setHorizontallyScrolling(false);
        notes.setMaxLines(5);

        if (invoice2.getInvoiceNote() != null) {
            notes.setText("" + invoice2.getInvoiceNote());
        }

        final EditText noteEdit = notes;
        alertDialogBuilder.setPositiveButton(getString(R.string.save_note), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (noteEdit.getText().toString().length() > 0) {
                    invoice2.setInvoiceNote(noteEdit.getText().toString());
                    noteView.setText(getString(R.string.note2) + noteEdit.getText().toString());
                    hasChanges = true;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getAnalyticsCategory())
                            .setAction("Attach Note")
                            .build());
                }
            }
        });
        alertDialogBuilder.setTitle(getString(R.string.add_note));

        Dialog dialog = alertDialogBuilder.create();
        DialogFocus.showWithInitialFocus(dialog, noteEdit);
        dialog.show();
    }


    /**
     * Passes the invoice and the current SVG so the editor can show the existing signature; the
     * result arrives in onSignatureResult.
     */
    private void openSignature(View view) {
        Intent intent = new Intent(this, SignatureActivity.class);
        intent.putExtra("invoiceModel", invoice2);
        intent.putExtra("signature", signatureSvg);
        signatureLauncher.launch(intent);
    }


    /**
     * Result code 2 with data means a new signature and 3 means removal; any other result,
     * including a cancel, changes nothing.
     */
    private void onSignatureResult(ActivityResult result) {
        if (result.getResultCode() == 2 && result.getData() != null) {
            // Signature saved
            signatureSvg = result.getData().getStringExtra("signatureSvg");

            // Writing the SVG and the invoice back into this activity's intent lets a recreated
            // activity read them again in onCreate and getInvoiceFromIntent.
            getIntent().putExtra("signatureSvg", signatureSvg);
            // A new signature is only marked as a change; it is saved later with the rest of the
            // document.
            invoice2.setDateSigned(System.currentTimeMillis());
            updateSignatureView(invoice2);
            hasChanges = true;
            getIntent().putExtra(getString(R.string.key_invoice_model), invoice2);
        } else if (result.getResultCode() == 3) {
            // Signature removed
            invoice2.setDateSigned(0);
            // Removal clears the SVG and the bitmap through updateSignatureView, is saved at once,
            // and sets RESULT_OK for the caller.
            updateSignatureView(invoice2);
            saveInvoice();
            setResult(RESULT_OK);
        }
    }

    /**
     * A non-zero signed date shows the date and loads the image. The image comes from signatureSvg
     * synchronously when present, otherwise from a download that sets the bitmap whenever it
     * arrives. A zero date shows the placeholder and drops both the SVG and the bitmap.
     */
    private void updateSignatureView(Invoice invoiceUpdated) {
        long dateSigned = invoiceUpdated.getDateSigned();

        if (dateSigned != 0) {
            signatureDateView.setText(getString(R.string.date_signed) + dateFormat.format(new Date(dateSigned)));
            signatureDateView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            if (signatureSvg != null) {
                signatureBitmap = signatureRenderer.svgToBitmap(signatureSvg);
            } else {
                signatureRenderer.downloadSignature(invoice2, bitmap -> keepSignatureBitmap((Bitmap) bitmap));
            }
        } else {
            signatureDateView.setText(getString(R.string.date_signed_notset));
            signatureDateView.setTextColor(ContextCompat.getColor(this, R.color.placeholder_text));
            signatureBitmap = null;
            signatureSvg = null;
        }
    }

    // Stores a copy of this document as a new open invoice
    private Invoice saveNewInvoice() {

        Invoice newInvoice = (Invoice) InvoiceCopier.copy(invoice2);
        // Document type 1, status 1 and a new creation time are set on the result, whatever
        // invoice2 holds.
        newInvoice.setDocType(1);
        newInvoice.setInvoiceStatus(1);
        newInvoice.setDateCreated(System.currentTimeMillis());

        Map<String, Object> childUpdates = new HashMap<>();

        // Write new invoice
        DatabaseReference database = FirebaseDatabase
                .getInstance().getReference();
        // push() makes a new unique key on the device without writing anything; the key names both
        // the invoice and its summary.
        String invoiceKey = database.child("users")
                .child(userId).child("invoices").push().getKey();
        newInvoice.setInvoiceKey(invoiceKey);
        String invoicePath = "/users/" + userId + "/invoices/" + invoiceKey;
        // Invoice and summary go into one map, so a single updateChildren call writes both paths
        // together.
        childUpdates.put(invoicePath, newInvoice);

        // Write new invoice summary
        InvoiceSummary newInvoiceSummary = new InvoiceSummary(newInvoice);
        // The summary is built after the key is set on newInvoice, and it also gets the key
        // directly.
        newInvoiceSummary.setInvoiceKey(invoiceKey);
        String summaryPath = "/users/" + userId +
                "/invoice_summaries/" + invoiceKey;
        childUpdates.put(summaryPath, newInvoiceSummary);

        // The write is not awaited; the new invoice is returned at once.
        database.updateChildren(childUpdates);

        return newInvoice;
    }

    /**
     * Adds one to docsCreated in the AccountInfo under metadata and the user id. It runs inside a
     * transaction so that concurrent increments are not lost, and does nothing when
     * isPaymentVisible returns true.
     */
    protected void incrementDocCounter() {
        if (isPaymentVisible()) return;
        Log.e("FIREBASE", "Running Transaction");
        DatabaseReference database = FirebaseDatabase
                .getInstance().getReference();
        DatabaseReference childRef = database.child("metadata")
                .child(userId);

        childRef.runTransaction(new Transaction.Handler() {

                    @Override
                    public Transaction.Result doTransaction(
                            MutableData mutableData) {
                        Log.e("FIREBASE", "Inside Transaction");
                        // The database may run doTransaction more than once, and the first time
                        // with null when nothing is cached. Returning success unchanged then lets
                        // it retry with the server value, and a node that stays missing is not
                        // created.
                        AccountInfo info = mutableData.getValue(AccountInfo.class);

                        if (info == null) {
                            return Transaction.success(mutableData);
                        }
                        info.setDocsCreated(info.getDocsCreated() + 1);

                        mutableData.setValue(info);
                        Log.e("FIREBASE", "Transaction GOOD");
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError,
                                           boolean committed,
                                           DataSnapshot dataSnapshot) {
                        // Transaction completed
                    }
                }
        );
    }

    /**
     * Edits the amount and date of invoice2's payment. The payment must already exist, which
     * recalculateTotals ensures for non-estimates.
     */
    public void paymentDialog(View view1) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.layout_dialogue_amount_paid, null);
        alertDialogBuilder.setView(view);
        EditText amount = (EditText) view.findViewById(R.id.edit_amount_paid);
        amount.setHint(CurrencyFormats.formatCurrency(0));

        // The amount is prefilled only after a payment was saved here, and only when it is
        // positive.
        if (paymentEntered) {
            if (invoice2.getInvoicePayment().getPaymentAmount() > 0) {
                amount.setText(CurrencyFormats.formatDecimal(invoice2.getInvoicePayment().getPaymentAmount()));
            }
        }
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.paidInFull);
        // The box starts ticked when the balance already counts as paid in full.
        if (isPaidInFull()) {
            checkBox.setChecked(true);
        }

        final TextView datePaid = (TextView) view.findViewById(R.id.paid_date_view);

        // Shows the stored payment date, or today when none is set; today is not stored until the
        // payment is saved.
        if (invoice2.getInvoicePayment().getDatePaid() > 0) {
            datePaid.setText(dateFormat.format(invoice2.getInvoicePayment().getDatePaid()));
        } else {
            datePaid.setText(dateFormat.format(new Date()));
        }

        final EditText amountEdit = amount;

        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ticking fills in the invoice total and unticking clears the field; nothing is
                // stored until the positive button.
                if (checkBox.isChecked()) {
                    amountEdit.setText(CurrencyFormats.formatDecimal(invoice2.getInvoiceTotal()));
                } else {

                    amountEdit.setText("");
                }
            }
        });

        // The date picker writes the chosen date to invoice2 straight away, even if this dialog is
        // later cancelled.
        datePaid.setOnClickListener(new PaymentDateClickListener(this, datePaid));

        final EditText amountEdt = amount;
        alertDialogBuilder.setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty amount shows an error and changes nothing.
                if (TextUtils.isEmpty(amountEdt.getText())) {
                    Toast.makeText(BaseInvoiceActivity.this, getString(R.string.error_payment_amount_empty), Toast.LENGTH_LONG).show();
                } else {

                    double paymentAmount = CurrencyFormats.parseNumber(amountEdt).doubleValue();

                    invoice2.getInvoicePayment().setPaymentAmount(paymentAmount);

                    // A payment without a date gets the current time, on both the payment and
                    // invoice2.
                    if (invoice2.getInvoicePayment().getDatePaid() <= 0) {
                        Calendar calendar = Calendar.getInstance();
                        invoice2.getInvoicePayment().setDatePaid(calendar.getTimeInMillis());
                        invoice2.setDatePaid(calendar.getTimeInMillis());
                    }
                    paymentEntered = true;
                    // Recalculating updates the paid and balance views from the new amount.
                    recalculateTotals();
                    hasChanges = true;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getAnalyticsCategory())
                            .setAction("Add Payment")
                            .build());

                }
            }
        });
        android.app.Dialog dialog = alertDialogBuilder.create();
        dialog.show();
    }


    /**
     * Radio clicks change taxType at once. invoice2 receives the type and rate only when the
     * dialog is confirmed with a rate; otherwise closing it takes invoice2's type back.
     */
    public void taxDialog(View view) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view1 = layoutInflater.inflate(R.layout.layout_dialogue_tax, null);
        alertDialogBuilder.setView(view1);
        EditText taxRate = (EditText) view1.findViewById(R.id.editTaxRate);

        final RadioButton noTax = (RadioButton) view1.findViewById(R.id.taxNone);
        RadioButton totalTax = (RadioButton) view1.findViewById(R.id.taxTotal);
        RadioButton taxEachItem = (RadioButton) view1.findViewById(R.id.taxEachItem);
        RadioButton deductedTax = (RadioButton) view1.findViewById(R.id.deductedTax);

        // Until a rate has been confirmed in this activity, the field shows the default rate from
        // settings; afterwards it shows invoice2's rate.
        if (!taxRateEdited) {

            taxRate.setText(CurrencyFormats.formatDecimal(settings.getTaxRate()));
        } else {
            taxRate.setText(CurrencyFormats.formatDecimal(invoice2.getTaxRate()));
        }


        // Preselects the radio button for the working tax mode.
        switch (taxType) {
            case 4:
                deductedTax.setChecked(true);
                break;
            case 3:
                taxEachItem.setChecked(true);
                break;
            case 1:
                noTax.setChecked(true);
                break;
            case 2:
                totalTax.setChecked(true);
                break;

        }

        noTax.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                taxType = 1;

            }
        });

        totalTax.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                taxType = 2;

            }
        });

        taxEachItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                taxType = 3;

            }
        });

        deductedTax.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                taxType = 4;

            }
        });

        final EditText taxField = taxRate;
        alertDialogBuilder.setTitle(getString(R.string.tax));
        // Any close resets taxType from invoice2. A confirmed rate has already stored the new
        // type, so it is kept, while an empty-rate error drops it.
        alertDialogBuilder.setOnDismissListener(dialog -> taxType = invoice2.getTaxType());

        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty rate field shows an error and leaves the type and rate unchanged.
                if (TextUtils.isEmpty(taxField.getText())) {
                    Toast.makeText(BaseInvoiceActivity.this, getString(R.string.tax_error), Toast.LENGTH_LONG).show();
                } else {

                    // The rate is stored for every mode, including mode 1, where recalculateTotals
                    // applies no tax but the tax label still shows the rate.
                    double taxRate = CurrencyFormats.parseNumber(taxField).doubleValue();
                    taxRateEdited = true;
                    invoice2.setTaxRate(taxRate);
                    invoice2.setTaxType(taxType);
                    recalculateTotals();
                    hasChanges = true;
                    String taxLabel = "No Tax";
                    switch (taxType) {
                        case 1:
                            taxLabel = "No Tax";
                            break;

                        case 2:
                            taxLabel = "Total";
                            break;
                        case 3:
                            taxLabel = "Per Item";
                            break;

                        case 4:
                            taxLabel = "Deducted";
                            break;

                    }
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getAnalyticsCategory())
                            .setAction("Set Tax")
                            .setLabel(taxLabel)
                            .build());

                }
            }
        });

        android.app.Dialog dialog = alertDialogBuilder.create();
        dialog.show();
    }


    /**
     * Both buttons restart client choice under request code 1002. The negative one picks another
     * client, and the positive one opens the current client for update with ACTION_UPDATE_CLIENT.
     * Either way, onActivityResult hands a returned client to assignClient.
     */
    public void updateAssignedClientDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        builder.setTitle(getString(R.string.change_client_title));
        builder.setMessage(getString(invoice2.getDocType() == 1 ? R.string.change_client_message : R.string.change_client_message_estimate));
        builder.setNegativeButton(getString(R.string.btn_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(BaseInvoiceActivity.this, ClientSelectionActivity.class);
                startActivityForResult(i, 1002);
            }
        });

        builder.setPositiveButton(getString(R.string.ok_btn_name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(BaseInvoiceActivity.this, ClientDetailsActivity.class);
                i.putExtra(getString(R.string.key_client_model), invoice2.getInvoiceClient());
                i.putExtra(getString(R.string.key_client_request_code), R.id.ACTION_UPDATE_CLIENT);
                startActivityForResult(i, 1002);
            }
        });

        android.app.Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the client, copies its full name onto invoice2 and the header, and marks the document
     * as having a client.
     */
    private void assignClient(InvoiceClient client) {
        invoice2.setInvoiceClient(client);
        invoice2.setClientName(invoice2.getInvoiceClient().getFullName());
        clientNameView.setText(invoice2.getInvoiceClient().getFullName() + "");
        clientAssigned = true;
        hasChanges = true;
    }

    /**
     * Appends the returned items to invoice2, creating the list if needed, then sorts it by
     * InvoiceItem's natural order. A null or empty list is ignored; the caller refreshes the rows.
     */
    private void addItems(List dataItems) {
        if (dataItems != null && dataItems.size() > 0) {
            for (Object data : dataItems) {
                InvoiceItem invoiceItem = (InvoiceItem) data;
                if (this.invoice2.getInvoiceItems() == null) {
                    this.invoice2.setInvoiceItems(new ArrayList());
                }
                // Add items to the list
                this.invoice2.getInvoiceItems().add((InvoiceItem) data);
            }
            Collections.sort(this.invoice2.getInvoiceItems());
        }
    }

    /**
     * Asks before deleting the whole document. The positive button removes its summary and its
     * invoice record in one multi-path update that writes null to both paths, then finishes with
     * RESULT_OK without waiting for the write.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        builder.setTitle(getString(invoice2.getDocType() == 1 ? R.string.delete_invoice_title : R.string.delete_estimate_title));
        builder.setMessage(getString(invoice2.getDocType() == 1 ? R.string.delete_invoice : R.string.delete_estimate));
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(getString(R.string.delete_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Estimates keep their summary under estimate_summaries and invoices under
                // invoice_summaries; the full record is under invoices for both.
                if (isEstimate()) {

                    Map<String, Object> updateMap = new HashMap<>();
                    updateMap.put("/users/" + userId + "/estimate_summaries/" + invoice2.getInvoiceKey(), null);
                    updateMap.put("/users/" + userId + "/invoices/" + invoice2.getInvoiceKey(), null);
                    FirebaseDatabase.getInstance().getReference().updateChildren(updateMap);

                } else {

                    Map<String, Object> updateMap = new HashMap<>();
                    updateMap.put("/users/" + userId + "/invoice_summaries/" + invoice2.getInvoiceKey(), null);
                    updateMap.put("/users/" + userId + "/invoices/" + invoice2.getInvoiceKey(), null);
                    FirebaseDatabase.getInstance().getReference().updateChildren(updateMap);

                }


                setResult(RESULT_OK);
                finish();
            }
        });

        android.app.Dialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Asks before removing one item. The list removes the first element equal to it, then the rows
     * and totals are rebuilt.
     */
    private void confirmDeleteItem(InvoiceItem invoiceItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        builder.setTitle(getString(R.string.delete_item_title));
        builder.setMessage(getString(invoice2.getDocType() == 1 ? R.string.delete_item : R.string.delete_item_estimate));
        builder.setNegativeButton(getString(R.string.btn_cancel), null);

        builder.setPositiveButton(getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                invoice2.getInvoiceItems().remove(invoiceItem);
                refreshItems();
                hasChanges = true;
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(invoice2.getDocType() == 1 ? "InvoiceItem" : "EstimateItem")
                        .setAction("Delete")
                        .build());

            }
        });

        android.app.Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only RESULT_OK results are handled, and data is expected to be present: 1001 carries new
     * items and 1002 carries a client.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Add Item
                case 1001:
                    List newItems = (ArrayList) data.getSerializableExtra(getString(R.string.key_invoice_items));
                    // An empty or missing item list leaves the document and hasChanges as they
                    // were.
                    if (newItems != null && newItems.size() > 0) {
                        addItems(newItems);
                        refreshItems();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getAnalyticsCategory())
                                .setAction("Add Item")
                                .build());
                        hasChanges = true;
                    }

                    break;

                // Assign Client
                case 1002:

                    InvoiceClient client = (InvoiceClient) data.getSerializableExtra(getString(R.string.key_invoice_client));
                    if (client != null) {
                        assignClient(client);
                    }

                    break;
            }
        }
    }

    /**
     * Unsaved changes go to the subclass's discard dialog instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges) {
            showDiscardDialog();
        } else {
            finish();
        }
    }

    /**
     * Dialog entries open directly. Output actions go through handleAction for the storage
     * permission check. Save as draft and home finish here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add_note:
                // The dialog methods ignore their View argument, so a new empty View is passed.
                noteDialog(new View(this));
                break;

            case R.id.action_delete:
                confirmDelete();
                break;

            case R.id.action_mark_as_paid:
                markAsPaid();
                break;

            case R.id.action_add_payment:
                paymentDialog(new View(this));
                break;

            case R.id.print: {
                handleAction(R.id.print);

                break;
            }


            case R.id.action_save_as_draft: {
                if (invoice2.getDocType() == 1) {
                    // A draft gets status 1 for an invoice and 5 for an estimate; it is saved, and
                    // the screen closes with RESULT_OK.
                    invoice2.setInvoiceStatus(1);
                } else {
                    invoice2.setInvoiceStatus(5);
                }

                saveInvoice();
                Toast.makeText(this,
                        getString(invoice2.getDocType() == 1 ? R.string.success_save_invoice_draft : R.string.success_save_estimate_draft),
                        Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
            }

            case R.id.shareLink: {
                handleAction(R.id.shareLink);
                break;
            }


            case android.R.id.home:

                if (hasChanges) {
                    showDiscardDialog();
                } else {
                    finish();
                }

                return true;

            case R.id.action_share:

                handleAction(R.id.action_share);
                break;

            case R.id.action_preview:
                handleAction(R.id.action_preview);
                break;

            case R.id.action_email:
                handleAction(R.id.action_email);
                break;


            case R.id.email: {

                handleAction(R.id.email);

                break;

            }

            default:
                // Unknown items go to the superclass.
                return super.onOptionsItemSelected(item);
        }

        return true;

    }


    /**
     * Below Android Q without storage permission, each action only requests the permission, with a
     * code that onRequestPermissionsResult maps back: 3001 preview, 3002 print, 3003 either email
     * id, 3004 either share id. Otherwise the action runs at once.
     */
    private void handleAction(final int actionId) {

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && permissionCheck != PackageManager.PERMISSION_GRANTED) {
            switch (actionId) {
                case R.id.action_preview:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3001);

                    break;

                case R.id.print:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3002);
                    break;

                case R.id.action_email:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3003);
                    break;

                case R.id.email:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3003);
                    break;

                case R.id.action_share:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3004);
                    break;

                case R.id.shareLink:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3004);
                    break;
            }

        } else {
            switch (actionId) {
                case R.id.action_preview:

                    // Preview and print set status 1 on invoices and keep an estimate's status,
                    // but they do not save.
                    invoice2.setInvoiceStatus(invoice2.getDocType() == 1 ? 1 : invoice2.getInvoiceStatus());
                    new InvoicePdfCreator(BaseInvoiceActivity.this, settings, invoice2, invoice2.getInvoiceClient(), invoice2.getInvoiceItems(), this.signatureBitmap).onPreview();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getAnalyticsCategory())
                            .setAction("Preview")
                            .build());
                    break;


                case R.id.print:
                    invoice2.setInvoiceStatus(invoice2.getDocType() == 1 ? 1 : invoice2.getInvoiceStatus());
                    new InvoicePdfCreator(BaseInvoiceActivity.this, settings, invoice2, invoice2.getInvoiceClient(), invoice2.getInvoiceItems(), signatureBitmap).onPrint();
                    break;

                case R.id.action_email: {

                    // Sending needs a client email address, and the client itself must not be
                    // null.
                    if (invoice2.getInvoiceClient().getEmail() == null || invoice2.getInvoiceClient().getEmail().isEmpty()) {
                        Toast.makeText(this, invoice2.getDocType() == 1 ? getString(R.string.email_invoice_error) : getString(R.string.email_estimate_error), Toast.LENGTH_SHORT).show();

                    } else {
                        // The first send shows the tutorial instead; confirming it re-runs the
                        // email action.
                        if (!tutorialPrefs.wasShown("com.velvilia.TUTORIAL_EMAILCLIENT")) {
                            showEmailTutorial();
                        } else {
                            // For invoices the status comes from computePaymentStatus. The
                            // document is saved and RESULT_OK is set before the PDF is sent.
                            invoice2.setInvoiceStatus(invoice2.getDocType() == 1 ? computePaymentStatus() : invoice2.getInvoiceStatus());
                            saveInvoice();
                            setResult(RESULT_OK);
                            new InvoicePdfCreator(BaseInvoiceActivity.this, settings, invoice2, invoice2.getInvoiceClient(), invoice2.getInvoiceItems(), signatureBitmap).onSend();
                        }
                    }
                    break;
                }

                case R.id.email: {
                    if (invoice2.getInvoiceClient().getEmail() == null || invoice2.getInvoiceClient().getEmail().isEmpty()) {
                        Toast.makeText(this, invoice2.getDocType() == 1 ? getString(R.string.email_invoice_error) : getString(R.string.email_estimate_error), Toast.LENGTH_SHORT).show();

                    } else {
                        if (!tutorialPrefs.wasShown("com.velvilia.TUTORIAL_EMAILCLIENT")) {
                            showEmailTutorial();
                        } else {
                            invoice2.setInvoiceStatus(invoice2.getDocType() == 1 ? computePaymentStatus() : invoice2.getInvoiceStatus());
                            saveInvoice();
                            setResult(RESULT_OK);
                            new InvoicePdfCreator(BaseInvoiceActivity.this, settings, invoice2, invoice2.getInvoiceClient(), invoice2.getInvoiceItems(), signatureBitmap).onSend();
                        }
                    }
                    break;
                }

                case R.id.action_share: {

                    // Share and share link run the same steps, and both end in onShare.
                    invoice2.setInvoiceStatus(invoice2.getDocType() == 1 ? computePaymentStatus() : invoice2.getInvoiceStatus());
                    saveInvoice();
                    setResult(RESULT_OK);

                    new InvoicePdfCreator(BaseInvoiceActivity.this, settings, invoice2, invoice2.getInvoiceClient(), invoice2.getInvoiceItems(), signatureBitmap).onShare();
                    break;
                }

                case R.id.shareLink: {

                    invoice2.setInvoiceStatus(invoice2.getDocType() == 1 ? computePaymentStatus() : invoice2.getInvoiceStatus());
                    saveInvoice();
                    setResult(RESULT_OK);

                    new InvoicePdfCreator(BaseInvoiceActivity.this, settings, invoice2, invoice2.getInvoiceClient(), invoice2.getInvoiceItems(), signatureBitmap).onShare();
                    break;
                }
            }
        }
    }


    /**
     * For any request code, a denial below Android Q shows a lasting snackbar with a settings
     * action and stops. A grant re-runs the action. Codes 3003 and 3004 each serve two menu ids,
     * so isPaymentVisible picks which one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage permission denied: offer the app settings
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Snackbar.make(findViewById(R.id.coordinator), getString(R.string.permission_storage),
                    Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.settings), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogHelper.openAppSettings(BaseInvoiceActivity.this);
                }
            }).show();
            return;
        }

        switch (requestCode) {

            case 3001:
                handleAction(R.id.action_preview);
                break;

            case 3002:
                handleAction(R.id.print);
                break;

            case 3003:
                if (isPaymentVisible()) {
                    handleAction(R.id.action_email);
                } else {
                    handleAction(R.id.email);
                }
                break;

            case 3004:
                if (isPaymentVisible()) {
                    handleAction(R.id.action_share);
                } else {
                    handleAction(R.id.shareLink);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The up arrow arrives in onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        toolbar = findViewById(getToolbarId());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The application object must be a GoogleAnalyticsApp, or the cast throws.
     */
    private void initAnalytics() {
        tracker = ((GoogleAnalyticsApp) getApplication()).getTracker();
    }

    /**
     * Calls a suspending repository function from Java with a hand-built Continuation whose
     * context is the main dispatcher, so resumption runs on the main thread. Any result other than
     * BusinessDetails, such as a failure, leaves invoice2 unchanged; progress is hidden either
     * way.
     */
    private void loadBusinessDetails() {
        showProgress("Loading details ...");
        Continuation<BusinessDetails> onLoaded = new Continuation<BusinessDetails>() {
                    @Override
                    public CoroutineContext getContext() {
                        return Dispatchers.getMain();
                    }

                    @Override
                    public void resumeWith(Object result) {
                        if (result instanceof BusinessDetails) {
                            BusinessDetails details = (BusinessDetails) result;
                            // Details already on invoice2 are kept; loaded details only fill a
                            // gap.
                            if (invoice2.getBusinessDetails() == null) {
                                invoice2.setBusinessDetails(details);
                            }
                        }
                        hideProgress();
                    }
                };
        Object details = detailsLoader.getBusinessDetails(this, onLoaded);
        // Details at hand at once come back as the result, not through resumeWith.
        if (details != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            onLoaded.resumeWith(details);
        }
    }

    /**
     * Stores the bitmap from the load started in onCreate, unless a new signature's SVG was
     * rendered meanwhile. The value is returned because the callback expects a result.
     */
    private Bitmap keepInitialBitmap(Bitmap bitmap) {
        if (signatureSvg == null) signatureBitmap = bitmap;
        return bitmap;
    }

    /**
     * Stores the downloaded bitmap unconditionally; it is used when updateSignatureView has no SVG
     * to render. The bitmap is returned because the callback expects a result.
     */
    private Bitmap keepSignatureBitmap(Bitmap bitmap) {
        signatureBitmap = bitmap;
        return bitmap;
    }

    /**
     * Returns at once if the tutorial was already confirmed. Continue records it and re-runs the
     * email action, which then passes the tutorial check. Closing the dialog any other way records
     * nothing, so the tutorial appears again next time.
     */
    private void showEmailTutorial() {
        if (tutorialPrefs.wasShown("com.velvilia.TUTORIAL_EMAILCLIENT"))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Material_AlertDialog);
        builder.setTitle(getString(R.string.title_send_email));
        builder.setMessage(getString(R.string.message_send_email));
        builder.setPositiveButton(getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tutorialPrefs.markDone("com.velvilia.TUTORIAL_EMAILCLIENT");
                if (isPaymentVisible()) {
                    handleAction(R.id.action_email);
                } else {
                    handleAction(R.id.email);
                }
            }
        });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
