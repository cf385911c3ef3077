/*
 * Builder seeded with TimingInfo.DEFAULT_INSTANCE; its private no-argument constructor always ends
 * in an exception.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TimingInfoBuilder extends zzafg implements zzagq {
    TimingInfoBuilder(byte[] marker) {
        super(TimingInfo.DEFAULT_INSTANCE);
    }

    private TimingInfoBuilder() {
        super(null);
        throw null;
    }
}
