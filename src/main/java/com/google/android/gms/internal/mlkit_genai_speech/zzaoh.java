/*
 * Passes zzaoj's shared static instance zzk to zzafi; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoh extends zzafi implements zzagq {
    private zzaoh() {
        super(null);
        throw null;
    }

    zzaoh(byte[] bArr) {
        super(zzaoj.zzk);
    }
}
