/*
 * Passes zzaov's shared static instance zzk to zzafi; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaou extends zzafi implements zzagq {
    private zzaou() {
        super(null);
        throw null;
    }

    zzaou(byte[] bArr) {
        super(zzaov.zzk);
    }
}
