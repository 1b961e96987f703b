/*
 * Represents a reusable catalog item that can be built from an InvoiceItem. Identity rests only on
 * itemKey: equals and hashCode compare it alone, so itemKey must be set before either is called or
 * a NullPointerException follows. Natural order puts the most recently updated items first.
 */
package app.invoice;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;

import java.io.Serializable;

public class CatalogItem implements Comparable, Serializable {

    private String itemKey;
    @Deprecated
    private String uuid;
    private String title;
    private String description;
    private double rate;
    private int taxable;
    /**
     * Lower-cased copy of the title as set by the InvoiceItem constructor, and empty when the
     * title is null or empty; setTitle does not keep it in step.
     */
    private String searchTerm;
    private long updated;
    private int deleted;

    public CatalogItem() {
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable bridge: any argument that is not a CatalogItem throws ClassCastException.
        return compareTo((CatalogItem) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CatalogItem that = (CatalogItem) o;
        return itemKey.equals(that.itemKey);
    }

    public int getDeleted() {
        return deleted;
    }

    public String getDescription() {
        return description;
    }

    public String getItemKey() {
        return itemKey;
    }

    public double getRate() {
        return rate;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public int getTaxable() {
        return taxable;
    }

    public String getTitle() {
        return title;
    }

    public String getUUID() {
        return uuid;
    }

    public long getUpdated() {
        return updated;
    }

    @Override
    public int hashCode() {
        return itemKey.hashCode();
    }

    /**
     * Excluded so the Firebase mapper does not store this derived boolean beside the int field.
     * Only the value 1 counts as taxable.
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

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setTaxable(int taxable) {
        this.taxable = taxable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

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

    /**
     * Copies an invoice line back into a catalog entry; quantity and discount are dropped, and
     * itemKey and uuid stay null until set.
     */
    public CatalogItem(InvoiceItem invoiceItem) {
        this.title = invoiceItem.getTitle();
        this.description = invoiceItem.getDescription();
        this.rate = invoiceItem.getRate();
        this.taxable = invoiceItem.getTaxable();
        this.searchTerm = TextUtils.isEmpty(invoiceItem.getTitle()) ? "" : invoiceItem.getTitle().toLowerCase();
        this.updated = invoiceItem.getUpdated();
        this.deleted = invoiceItem.getDeleted();
    }

    public int compareTo(CatalogItem catalogItem) {
        // Descending by updated: with this at 100 and the other at 200 the result is positive, so
        // this item sorts after the newer one.
        return (Long.valueOf(catalogItem.getUpdated()).compareTo(updated));
    }

}
