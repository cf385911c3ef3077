/*
 * Passes zzapb's shared static instance zzf to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzapa extends zzafg implements zzagq {
    private zzapa() {
        super(null);
        throw null;
    }

    zzapa(byte[] bArr) {
        super(zzapb.zzf);
    }
}
