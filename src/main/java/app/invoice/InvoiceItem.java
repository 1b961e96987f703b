/*
 * Represents one line on an invoice: a title, description, rate, quantity, an optional discount
 * and an integer taxable flag. Items are built blank for mapping, from a CatalogItem, or from a
 * title and rate. The last two start at quantity 1 with no discount. Natural order is alphabetical
 * by title, ignoring case.
 */
package app.invoice;

import com.google.firebase.database.Exclude;

import java.io.Serializable;

public class InvoiceItem implements Comparable, Serializable {

    /**
     * Excluded from Firebase storage on the field, getter and setter, so it is only held in
     * memory; invoiceID, though deprecated, is still stored.
     */
    @Deprecated
    @Exclude
    private String uuid;
    @Deprecated
    private String invoiceID;
    private String title;
    private String description;
    private double rate;
    private double quantity;
    /**
     * Read together with discountType; the catalog and title constructors set it to 0 with
     * ITEM_DISCOUNT_TYPE_NONE.
     */
    private double discount;
    private int discountType;
    private int taxable;
    private long updated;
    private int deleted;

    /**
     * Item-level discount codes, numbered apart from the invoice-level codes in Invoice.
     */
    public static final int ITEM_DISCOUNT_TYPE_NONE = 1;
    public static final int ITEM_DISCOUNT_TYPE_PERCENTAGE = 2;

    public InvoiceItem() {
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable bridge; a non-InvoiceItem argument throws ClassCastException.
        return compareTo((InvoiceItem) o);
    }

    public int getDeleted() {
        return deleted;
    }

    public String getDescription() {
        return description;
    }

    public double getDiscount() {
        return discount;
    }

    public int getDiscountType() {
        return discountType;
    }

    public String getInvoiceID() {
        return invoiceID;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getRate() {
        return rate;
    }

    public int getTaxable() {
        return taxable;
    }

    public String getTitle() {
        return title;
    }

    @Exclude
    public String getUUID() {
        return uuid;
    }

    public long getUpdated() {
        return updated;
    }

    /**
     * Only an exact 1 counts as taxable; excluded so the mapper saves only the int field.
     */
    @Exclude
    public boolean isTaxable() {
        return taxable == 1;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public void setInvoiceID(String invoiceID) {
        this.invoiceID = invoiceID;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setTaxable(int taxable) {
        this.taxable = taxable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Exclude
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        return title;
    }

    /*Old Constructor#1*/
    @Deprecated
    public InvoiceItem(String uuid, String invoiceID, String title, String description, double rate, double quantity, double discount, int discountType, int taxable) {
        // Sets every field except updated and deleted, which stay 0.
        this.uuid = uuid;
        this.invoiceID = invoiceID;
        this.title = title;
        this.description = description;
        this.rate = rate;
        this.quantity = quantity;
        this.discount = discount;
        this.discountType = discountType;
        this.taxable = taxable;
    }

    public int compareTo(InvoiceItem invoiceItem) {
        // Both titles must be non-null. Lower-casing first makes "apple" sort before "Banana",
        // which a plain compare would reverse.
        return title.toLowerCase().compareTo(invoiceItem.getTitle().toLowerCase());
    }

    //Constructor#2; copies a catalog item with quantity 1 and no discount
    public InvoiceItem(CatalogItem catalogItem) {
        // Carries over the catalog's updated and deleted values, so a copied line keeps the
        // catalog timestamp rather than the time it was added.
        this.title = catalogItem.getTitle();
        this.description = catalogItem.getDescription();
        this.rate = catalogItem.getRate();
        this.quantity = 1.0d;
        this.discount = 0.0d;
        this.discountType = ITEM_DISCOUNT_TYPE_NONE;
        this.taxable = catalogItem.getTaxable();
        this.updated = catalogItem.getUpdated();
        this.deleted = catalogItem.getDeleted();
    }

    //Constructor#3; new item with quantity 1 and no discount
    public InvoiceItem(String title, String description, double rate, int taxable) {
        // Leaves updated and deleted at 0.
        this.title = title;
        this.description = description;
        this.rate = rate;
        this.quantity = 1.0d;
        this.discount = 0.0d;
        this.discountType = ITEM_DISCOUNT_TYPE_NONE;
        this.taxable = taxable;
    }

}
