/*
 * Passes zzaop's shared static instance zze to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoo extends zzafg implements zzagq {
    private zzaoo() {
        super(null);
        throw null;
    }

    zzaoo(byte[] bArr) {
        super(zzaop.zze);
    }
}
