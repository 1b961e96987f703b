/*
 * Models one invoice or estimate with its client, business details, line items and a payment, plus
 * integer codes for document type, status, discount and tax handling. The constructor that takes
 * InvoicePreferences starts a fresh draft invoice. After that, every field changes only through
 * setters, including the subtotal, tax, discount, total and balance figures. Nothing here
 * recomputes those figures from the items. Natural order lists invoices newest first by creation
 * time.
 */
package app.invoice;

import app.invoice.util.InvoicePreferences;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class Invoice implements Comparable, Serializable {

    private BusinessDetails businessDetails;
    private InvoiceClient invoiceClient;
    /**
     * Left null by both constructors, so callers must set a list before reading items.
     */
    private List<InvoiceItem> invoiceItems;
    /**
     * Holds a single payment object; the separate invoiceAmountPaid field is not derived from it
     * here.
     */
    private InvoicePayment invoicePayment;
    private String invoiceKey;
    private String invoiceNumber;
    private String invoiceNote;
    /**
     * Kept apart from invoiceClient and not synced with it; InvoiceSummary reads this field for
     * its name and search term.
     */
    private String clientName;
    private int docType;
    /**
     * Holds an INVOICE_STATUS_ or ESTIMATE_STATUS_ code; nothing here checks that it matches
     * docType.
     */
    private int invoiceStatus;
    private int discountType;
    private double discount;
    private int taxType;
    private double taxRate;
    private double invoiceAmountPaid;
    private long dateCreated;
    private long dateDue;
    private long dateSigned;
    private long datePaid;
    private long updated;
    /**
     * The five amounts from here down are stored results, set by callers and saved as they stand;
     * changing items or rates does not update them.
     */
    private double invoiceSubtotal;
    private double invoiceTaxAmount;
    private double invoiceDiscountAmount;
    private double invoiceTotal;
    private double balanceDue;
    private int deleted;

    public static final int DOCTYPE_INVOICE = 1;
    public static final int DOCTYPE_ESTIMATE = 2;

    /**
     * Invoice statuses use 1 to 4 and estimate statuses 5 to 6, so the one invoiceStatus field can
     * hold either kind without the codes colliding.
     */
    public static final int INVOICE_STATUS_DRAFT = 1;
    public static final int INVOICE_STATUS_SENT = 2;
    public static final int INVOICE_STATUS_PAID = 3;
    public static final int INVOICE_STATUS_OVERDUE = 4;

    public static final int ESTIMATE_STATUS_OPEN = 5;
    public static final int ESTIMATE_STATUS_CLOSED = 6;

    /**
     * Invoice-level discount modes; InvoiceItem has its own numbering, where 2 means percentage
     * rather than per-item.
     */
    public static final int INVOICE_DISCOUNT_TYPE_NONE = 1;
    public static final int INVOICE_DISCOUNT_TYPE_PERITEM = 2;
    public static final int INVOICE_DISCOUNT_TYPE_PERCENTAGE = 3;
    public static final int INVOICE_DISCOUNT_TYPE_FLAT = 4;

    /**
     * Tax modes; the preferences constructor picks PERITEM by default and still copies the
     * preferred taxRate.
     */
    public static final int INVOICE_TAX_TYPE_NONE = 1;
    public static final int INVOICE_TAX_TYPE_TOTAL = 2;
    public static final int INVOICE_TAX_TYPE_PERITEM = 3;
    public static final int INVOICE_TAX_TYPE_DEDUCTED = 4;

    public Invoice() {
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable bridge; any non-Invoice argument throws ClassCastException.
        return compareTo((Invoice) o);
    }

    public double getBalanceDue() {
        return balanceDue;
    }

    public BusinessDetails getBusinessDetails() {
        return businessDetails;
    }

    public String getClientName() {
        return clientName;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getDateDue() {
        return dateDue;
    }

    public long getDatePaid() {
        return datePaid;
    }

    public long getDateSigned() {
        return dateSigned;
    }

    public int getDeleted() {
        return deleted;
    }

    public double getDiscount() {
        return discount;
    }

    public int getDiscountType() {
        return discountType;
    }

    public int getDocType() {
        return docType;
    }

    public double getInvoiceAmountPaid() {
        return invoiceAmountPaid;
    }

    public InvoiceClient getInvoiceClient() {
        return invoiceClient;
    }

    public double getInvoiceDiscountAmount() {
        return invoiceDiscountAmount;
    }

    public List<InvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }

    public String getInvoiceKey() {
        return invoiceKey;
    }

    public String getInvoiceNote() {
        return invoiceNote;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public InvoicePayment getInvoicePayment() {
        return invoicePayment;
    }

    public int getInvoiceStatus() {
        return invoiceStatus;
    }

    public double getInvoiceSubtotal() {
        return invoiceSubtotal;
    }

    public double getInvoiceTaxAmount() {
        return invoiceTaxAmount;
    }

    public double getInvoiceTotal() {
        return invoiceTotal;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public int getTaxType() {
        return taxType;
    }

    public long getUpdated() {
        return updated;
    }

    public void setBalanceDue(double balanceDue) {
        this.balanceDue = balanceDue;
    }

    public void setBusinessDetails(BusinessDetails businessDetails) {
        this.businessDetails = businessDetails;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateDue(long dateDue) {
        this.dateDue = dateDue;
    }

    public void setDatePaid(long datePaid) {
        this.datePaid = datePaid;
    }

    public void setDateSigned(long dateSigned) {
        this.dateSigned = dateSigned;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public void setInvoiceAmountPaid(double invoiceAmountPaid) {
        this.invoiceAmountPaid = invoiceAmountPaid;
    }

    public void setInvoiceClient(InvoiceClient invoiceClient) {
        this.invoiceClient = invoiceClient;
    }

    public void setInvoiceDiscountAmount(double invoiceDiscountAmount) {
        this.invoiceDiscountAmount = invoiceDiscountAmount;
    }

    public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }

    public void setInvoiceKey(String invoiceKey) {
        this.invoiceKey = invoiceKey;
    }

    public void setInvoiceNote(String invoiceNote) {
        this.invoiceNote = invoiceNote;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoicePayment(InvoicePayment invoicePayment) {
        this.invoicePayment = invoicePayment;
    }

    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public void setInvoiceSubtotal(double invoiceSubtotal) {
        this.invoiceSubtotal = invoiceSubtotal;
    }

    public void setInvoiceTaxAmount(double invoiceTaxAmount) {
        this.invoiceTaxAmount = invoiceTaxAmount;
    }

    public void setInvoiceTotal(double invoiceTotal) {
        this.invoiceTotal = invoiceTotal;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    //Constructor#1; new draft invoice, due at the end of today
    public Invoice(InvoicePreferences invoicePreferences) {
        // Discount stays 0 with type NONE, and the invoice starts as a DRAFT of DOCTYPE_INVOICE.
        this.docType = DOCTYPE_INVOICE;
        this.invoiceStatus = INVOICE_STATUS_DRAFT;
        this.discountType = INVOICE_DISCOUNT_TYPE_NONE;
        this.taxType = INVOICE_TAX_TYPE_PERITEM;
        this.taxRate = invoicePreferences.getTaxRate();
        // Stored as the decimal string of the next number; InvoiceSummary keeps its digits.
        this.invoiceNumber = String.valueOf(invoicePreferences.getNextInvoiceNumber());
        // Creation time is the current instant. The due time keeps today's date in the default
        // time zone and moves the clock to its last millisecond, so an invoice made at 10:15 is
        // due at 23:59:59.999 that same day.
        this.dateCreated = Calendar.getInstance().getTimeInMillis();
        Calendar temp = Calendar.getInstance();
        temp.set(Calendar.HOUR_OF_DAY, 23);
        temp.set(Calendar.MINUTE, 59);
        temp.set(Calendar.SECOND, 59);
        temp.set(Calendar.MILLISECOND, 999);
        this.dateDue = temp.getTimeInMillis();
        // Taken from a separate clock read, so it can differ from dateCreated by a few
        // milliseconds.
        this.updated = System.currentTimeMillis();
    }

    public int compareTo(Invoice invoice) {
        // Descending by dateCreated: with this at 1000 and the other at 2000 the result is
        // positive, so the newer invoice sorts first.
        return (Long.valueOf(invoice.getDateCreated()).compareTo(dateCreated));
    }
}
