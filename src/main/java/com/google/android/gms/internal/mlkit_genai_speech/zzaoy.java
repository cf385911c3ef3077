/*
 * Passes zzaoz's shared static instance zzd to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoy extends zzafg implements zzagq {
    private zzaoy() {
        super(null);
        throw null;
    }

    zzaoy(byte[] bArr) {
        super(zzaoz.zzd);
    }
}
