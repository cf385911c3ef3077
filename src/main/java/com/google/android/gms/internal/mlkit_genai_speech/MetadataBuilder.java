/*
 * Builder seeded with Metadata.DEFAULT_INSTANCE; its private no-argument constructor can never
 * finish normally.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class MetadataBuilder extends zzafg implements zzagq {
    MetadataBuilder(byte[] marker) {
        super(Metadata.DEFAULT_INSTANCE);
    }

    private MetadataBuilder() {
        super(null);
        throw null;
    }
}
