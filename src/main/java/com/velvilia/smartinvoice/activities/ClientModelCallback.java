/*
 * A no-op one-argument Kotlin function: invoke casts its argument to InvoiceClient, ignores it and
 * returns Unit. Its single INSTANCE is handed to ClientAdapter in ClientDetailsActivity.
 */
package com.velvilia.smartinvoice.activities;

import app.invoice.InvoiceClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ClientModelCallback extends Lambda implements Function1 {
    public static final ClientModelCallback INSTANCE = new ClientModelCallback();

    // Does nothing with the client.
    public void accept(InvoiceClient it) {
    }

    ClientModelCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        accept((InvoiceClient) p1);
        return Unit.INSTANCE;
    }
}
