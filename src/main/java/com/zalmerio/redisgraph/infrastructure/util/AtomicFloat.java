package com.zalmerio.redisgraph.infrastructure.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A float that threads can add to without locking; its bits are kept in an AtomicInteger.
 */
public class AtomicFloat {

    private final AtomicInteger bits;

    public AtomicFloat(float initialValue) {
        bits = new AtomicInteger(Float.floatToIntBits(initialValue));
    }

    public float add(float delta) {
        return Float.intBitsToFloat(bits.updateAndGet(current -> Float.floatToIntBits(Float.intBitsToFloat(current) + delta)));
    }

    public float get() {
        return Float.intBitsToFloat(bits.get());
    }

    @Override
    public String toString() {
        return Float.toString(get());
    }
}
