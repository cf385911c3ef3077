/*
 * Passes zzapf's shared static instance zze to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzape extends zzafg implements zzagq {
    private zzape() {
        super(null);
        throw null;
    }

    zzape(byte[] bArr) {
        super(zzapf.zze);
    }
}
