/*
 * Records one payment against an invoice as an amount, the time it was paid, an updated time and
 * an integer deleted flag. The newer constructor takes only the amount and times, leaving the
 * deprecated uuid and invoiceID null and deleted at 0; the deprecated one fills every field.
 */
package app.invoice;

import com.google.firebase.database.Exclude;

import java.io.Serializable;

public class InvoicePayment implements Serializable {

    /**
     * Excluded from Firebase on the field and both accessors, so it is never stored; invoiceID is
     * deprecated but not excluded.
     */
    @Deprecated
    @Exclude
    private String uuid;
    @Deprecated
    private String invoiceID;
    private double paymentAmount;
    private long datePaid;
    private long updated;
    /**
     * Integer flag rather than boolean; the newer constructor never sets it, so it starts at 0.
     */
    private int deleted;

    public InvoicePayment() {
    }

    public long getDatePaid() {
        return datePaid;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getInvoiceID() {
        return invoiceID;
    }

    public double getPaymentAmount() {
        return paymentAmount;
    }

    @Exclude
    public String getUUID() {
        return uuid;
    }

    public long getUpdated() {
        return updated;
    }

    public void setDatePaid(long datePaid) {
        this.datePaid = datePaid;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setInvoiceID(String invoiceID) {
        this.invoiceID = invoiceID;
    }

    public void setPaymentAmount(double paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    @Exclude
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /* Old Constructor#1 */
    @Deprecated
    public InvoicePayment(String uuid, String invoiceID, double paymentAmount, long datePaid, long updated, int deleted) {
        this.uuid = uuid;
        this.invoiceID = invoiceID;
        this.paymentAmount = paymentAmount;
        this.datePaid = datePaid;
        this.updated = updated;
        this.deleted = deleted;
    }

    // Constructor#2
    public InvoicePayment(double paymentAmount, long datePaid, long updated) {
        this.paymentAmount = paymentAmount;
        this.datePaid = datePaid;
        this.updated = updated;
    }

}
