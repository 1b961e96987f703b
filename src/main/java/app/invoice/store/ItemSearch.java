/*
 * Contract for a title search that reports results or failure through callbacks.
 */
package app.invoice.store;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface ItemSearch {
    void search(String title, Function1<Object, Unit> onSuccess, Function0<Unit> onFailure);
}
