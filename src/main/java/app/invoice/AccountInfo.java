/*
 * Holds per-account figures as a plain mutable bean: a count of documents created, an invoice
 * limit, an email, a sku and three long timestamps. A public no-argument constructor and matching
 * getter and setter pairs let a bean-style mapper create it and fill each field by name.
 */
package app.invoice;

public class AccountInfo {

    private int docsCreated;
    private String email;
    /**
     * Stored next to docsCreated but never compared with it here, so any limit check has to happen
     * in the caller.
     */
    private int invoiceLimit;
    private long lastOnline;
    private long plusPlanResetDate;
    private long registrationDate;
    private String sku;

    public AccountInfo() {
    }

    public int getDocsCreated() {
        return docsCreated;
    }

    public String getEmail() {
        return email;
    }

    public int getInvoiceLimit() {
        return invoiceLimit;
    }

    public long getLastOnline() {
        return lastOnline;
    }

    public long getPlusPlanResetDate() {
        return plusPlanResetDate;
    }

    public long getRegistrationDate() {
        return registrationDate;
    }

    public String getSku() {
        return sku;
    }

    public void setDocsCreated(int docsCreated) {
        this.docsCreated = docsCreated;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setInvoiceLimit(int invoiceLimit) {
        this.invoiceLimit = invoiceLimit;
    }

    public void setLastOnline(long lastOnline) {
        this.lastOnline = lastOnline;
    }

    public void setPlusPlanResetDate(long plusPlanResetDate) {
        this.plusPlanResetDate = plusPlanResetDate;
    }

    public void setRegistrationDate(long registrationDate) {
        this.registrationDate = registrationDate;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
