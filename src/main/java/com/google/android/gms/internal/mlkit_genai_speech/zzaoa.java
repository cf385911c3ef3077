/*
 * Passes zzaob's shared static instance zzm to zzafi; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoa extends zzafi implements zzagq {
    private zzaoa() {
        super(null);
        throw null;
    }

    zzaoa(byte[] bArr) {
        super(zzaob.zzm);
    }
}
