/*
 * Passes zzaox's shared static instance zze to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaow extends zzafg implements zzagq {
    private zzaow() {
        super(null);
        throw null;
    }

    zzaow(byte[] bArr) {
        super(zzaox.zze);
    }
}
