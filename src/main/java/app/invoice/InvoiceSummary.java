/*
 * Holds a compact copy of an Invoice for listings: key, number, status, total, client name, dates
 * and two derived strings. The Invoice constructor fills it. It turns the string invoice number
 * into an int and builds a lower-cased search term and a status-plus-creation key. Equality and
 * hash use invoiceKey alone, and natural order is newest creation time first.
 */
package app.invoice;

import android.text.TextUtils;

import java.io.Serializable;

public class InvoiceSummary implements Comparable, Serializable {

    private String invoiceKey;
    private int invoiceNumber;
    private int invoiceStatus;
    private double invoiceTotal;
    private String clientName;
    private long dateCreated;
    private long dateDue;
    private String searchTerm;
    private long updated;
    /**
     * Composite of status and creation time, such as "2_1500" for status 2 created at 1500; the
     * setters for status and date do not rebuild it.
     */
    private String statusDateCreated;

    public InvoiceSummary() {}

    @Override
    public int compareTo(Object o) {
        // Raw Comparable bridge; a non-InvoiceSummary argument throws ClassCastException.
        return compareTo((InvoiceSummary) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InvoiceSummary invoiceSummary = (InvoiceSummary) o;
        // Compares keys only, so two summaries of the same invoice are equal even when their
        // totals or statuses differ; invoiceKey must be non-null.
        return invoiceKey.equals(invoiceSummary.invoiceKey);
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

    public String getInvoiceKey() {
        return invoiceKey;
    }

    public int getInvoiceNumber() {
        return invoiceNumber;
    }

    public int getInvoiceStatus() {
        return invoiceStatus;
    }

    public double getInvoiceTotal() {
        return invoiceTotal;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getStatusDateCreated() {
        return statusDateCreated;
    }

    public long getUpdated() {
        return updated;
    }

    @Override
    public int hashCode() {
        return invoiceKey.hashCode();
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

    public void setInvoiceKey(String invoiceKey) {
        this.invoiceKey = invoiceKey;
    }

    public void setInvoiceNumber(int invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public void setInvoiceTotal(double invoiceTotal) {
        this.invoiceTotal = invoiceTotal;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setStatusDateCreated(String statusDateCreated) {
        this.statusDateCreated = statusDateCreated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public InvoiceSummary(Invoice invoice) {
        this.invoiceKey = invoice.getInvoiceKey();
        // Only the digits count: "INV-7" becomes 7, and "0042" becomes 42, so leading zeros are
        // lost. A number with no digits, or too many, becomes 0.
        try {
            // The invoice number must be non-null here; only NumberFormatException is caught.
            this.invoiceNumber = Integer.parseInt(invoice.getInvoiceNumber().replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            this.invoiceNumber = 0;
        }
        this.invoiceStatus = invoice.getInvoiceStatus();
        this.invoiceTotal = invoice.getInvoiceTotal();
        this.clientName = invoice.getClientName();
        this.dateCreated = invoice.getDateCreated();
        this.dateDue = invoice.getDateDue();
        // Search term comes from the client name, lower-cased; a null or empty name becomes "".
        this.searchTerm = TextUtils.isEmpty(invoice.getClientName()) ? "" : invoice.getClientName().toLowerCase();
        // Stamped with the time the summary is built, not copied from the invoice's own updated
        // value.
        this.updated = System.currentTimeMillis();
        this.statusDateCreated = invoiceStatus + "_" + dateCreated;
    }

    public int compareTo(InvoiceSummary invoice) {
        // Same descending rule as Invoice: a later dateCreated sorts first.
        return (Long.valueOf(invoice.getDateCreated()).compareTo(dateCreated));
    }

}
