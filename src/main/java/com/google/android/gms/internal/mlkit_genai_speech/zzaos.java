/*
 * Passes zzaot's shared static instance zze to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaos extends zzafg implements zzagq {
    private zzaos() {
        super(null);
        throw null;
    }

    zzaos(byte[] bArr) {
        super(zzaot.zze);
    }
}
