/*
 * Passes zzaoe's shared static instance zzh to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoc extends zzafg implements zzagq {
    private zzaoc() {
        super(null);
        throw null;
    }

    zzaoc(byte[] bArr) {
        super(zzaoe.zzh);
    }
}
