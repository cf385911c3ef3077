package com.google.android.gms.internal.mlkit_genai_speech;

public final class SegmentListBuilder extends zzafg implements zzagq {
    SegmentListBuilder(byte[] unused) {
        super(SegmentList.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private SegmentListBuilder() {
        super(null);
        throw null;
    }
}
