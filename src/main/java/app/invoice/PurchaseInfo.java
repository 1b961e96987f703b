/*
 * Holds a purchase record as a plain mutable bean: order id, purchase time, sku and an
 * auto-renewing flag. A no-argument constructor with getter and setter pairs lets a bean-style
 * mapper fill it.
 */
package app.invoice;

public class PurchaseInfo {

    private boolean autoRenewing;
    private String orderId;
    private long purchaseTime;
    private String sku;

    public PurchaseInfo() {
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
