/*
 * Builder seeded with Timestamps.DEFAULT_INSTANCE; its private no-argument constructor ends with
 * throw null, which raises a NullPointerException.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TimestampsBuilder extends zzafg implements zzagq {
    TimestampsBuilder(byte[] marker) {
        super(Timestamps.DEFAULT_INSTANCE);
    }

    private TimestampsBuilder() {
        super(null);
        throw null;
    }
}
