/*
 * Builder seeded with Segment.DEFAULT_INSTANCE; its private no-argument constructor ends in throw
 * null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SegmentBuilder extends zzafg implements zzagq {
    SegmentBuilder(byte[] marker) {
        super(Segment.DEFAULT_INSTANCE);
    }

    private SegmentBuilder() {
        super(null);
        throw null;
    }
}
