/*
 * One callback surface the add-item pages use to read, save and replace items on their host
 * without knowing the host's class.
 */
package listeners;

import java.util.ArrayList;
import java.util.List;

import app.invoice.CatalogItem;
import app.invoice.InvoiceItem;

/**
 * The add-item screen, as its pages see it: the catalogue items loaded so far, saving a new item to
 * the catalogue, and replacing the loaded items.
 */
public interface FragmentListener {
    ArrayList<CatalogItem> getCatalogItems();

    boolean saveInvoiceItem(InvoiceItem invoiceItem);

    void updateItems(List<?> items);
}
