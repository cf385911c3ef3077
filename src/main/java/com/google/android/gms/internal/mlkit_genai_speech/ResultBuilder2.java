/*
 * Builder seeded with Result3.DEFAULT_INSTANCE; its private no-argument constructor always ends in
 * a thrown exception.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ResultBuilder2 extends zzafg implements zzagq {
    ResultBuilder2(byte[] marker) {
        super(Result3.DEFAULT_INSTANCE);
    }

    private ResultBuilder2() {
        super(null);
        throw null;
    }
}
