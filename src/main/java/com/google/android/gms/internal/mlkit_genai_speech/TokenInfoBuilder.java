/*
 * Builder seeded with TokenInfo.DEFAULT_INSTANCE that ignores its marker; its private constructor
 * cannot complete normally.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TokenInfoBuilder extends zzafg implements zzagq {
    TokenInfoBuilder(byte[] marker) {
        super(TokenInfo.DEFAULT_INSTANCE);
    }

    private TokenInfoBuilder() {
        super(null);
        throw null;
    }
}
