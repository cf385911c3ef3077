/*
 * Builder seeded with Diagnostics2.DEFAULT_INSTANCE; its private no-argument constructor ends in
 * throw null and so always throws.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class DiagnosticsBuilder extends zzafg implements zzagq {
    DiagnosticsBuilder(byte[] marker) {
        super(Diagnostics2.DEFAULT_INSTANCE);
    }

    private DiagnosticsBuilder() {
        super(null);
        throw null;
    }
}
