/*
 * Builder seeded with Extras.DEFAULT_INSTANCE that ignores its marker; the private constructor
 * cannot complete normally.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ExtrasBuilder extends zzafg implements zzagq {
    ExtrasBuilder(byte[] marker) {
        super(Extras.DEFAULT_INSTANCE);
    }

    private ExtrasBuilder() {
        super(null);
        throw null;
    }
}
