/*
 * Passes zzaon's shared static instance zzf to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaom extends zzafg implements zzagq {
    private zzaom() {
        super(null);
        throw null;
    }

    zzaom(byte[] bArr) {
        super(zzaon.zzf);
    }
}
