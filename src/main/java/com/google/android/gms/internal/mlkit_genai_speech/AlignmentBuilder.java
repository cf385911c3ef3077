/*
 * Builder seeded with Alignment.DEFAULT_INSTANCE; its private no-argument constructor cannot
 * complete normally.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AlignmentBuilder extends zzafg implements zzagq {
    AlignmentBuilder(byte[] marker) {
        super(Alignment.DEFAULT_INSTANCE);
    }

    private AlignmentBuilder() {
        super(null);
        throw null;
    }
}
