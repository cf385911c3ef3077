/*
 * Passes zzapd's shared static instance zzo to zzafg; the no-argument constructor throws
 * NullPointerException instead.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzapc extends zzafg implements zzagq {
    private zzapc() {
        super(null);
        throw null;
    }

    zzapc(byte[] bArr) {
        super(zzapd.zzo);
    }
}
