/*
 * Passes zzaol's shared static instance zzg to zzafi; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaok extends zzafi implements zzagq {
    private zzaok() {
        super(null);
        throw null;
    }

    zzaok(byte[] bArr) {
        super(zzaol.zzg);
    }
}
