/*
 * Passes zzaor's shared static instance zzf to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoq extends zzafg implements zzagq {
    private zzaoq() {
        super(null);
        throw null;
    }

    zzaoq(byte[] bArr) {
        super(zzaor.zzf);
    }
}
