package app.invoice.store;

import functions.l_2;

/**
 * Looks up catalog items by title and reports the results or a failure through callbacks.
 */
public interface ItemSearch {
    void search(String title, l_2 onSuccess, c7.a_2 onFailure);
}
