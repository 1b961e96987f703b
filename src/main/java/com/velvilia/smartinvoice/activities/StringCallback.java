/*
 * A no-op one-argument Kotlin function: invoke casts its argument to String, ignores it and
 * returns Unit. Its INSTANCE goes to ClientAdapter.
 */
package com.velvilia.smartinvoice.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class StringCallback extends Lambda implements Function1 {
    public static final StringCallback INSTANCE = new StringCallback();

    // Does nothing with the value.
    public void accept(String it) {
    }

    StringCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        accept((String) p1);
        return Unit.INSTANCE;
    }
}
