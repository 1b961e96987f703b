/*
 * A no-op one-argument Kotlin function whose invoke unboxes any Number to int, ignores it and
 * returns Unit. ClientDetailsActivity passes INSTANCE to ClientRepository.
 */
package com.velvilia.smartinvoice.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class IntCallback extends Lambda implements Function1 {
    public static final IntCallback INSTANCE = new IntCallback();

    // Does nothing with the value.
    public void accept(int it) {
    }

    IntCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        accept(((Number) p1).intValue());
        return Unit.INSTANCE;
    }
}
