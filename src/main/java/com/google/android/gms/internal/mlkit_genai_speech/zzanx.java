/*
 * Passes zzanz's shared static instance zzm to zzafi; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanx extends zzafi implements zzagq {
    private zzanx() {
        super(null);
        throw null;
    }

    zzanx(byte[] bArr) {
        super(zzanz.zzm);
    }
}
