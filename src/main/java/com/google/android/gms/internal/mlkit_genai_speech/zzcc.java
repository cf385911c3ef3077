/*
 * Builder for zzcd whose only setter, zza, calls zzk, stores the flag in the message through zzc
 * and returns itself for chaining.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcc extends zzafg implements zzagq {
    /**
     * The byte[] argument is ignored; passing null only selects this constructor over the private
     * one.
     */
    zzcc(byte[] bArr) {
        super(zzcd.zzg);
    }

    public final zzcc zza(boolean value) {
        zzk();
        ((zzcd) zza).zzc(value);
        return this;
    }

    // Not meant to be called; always fails.
    private zzcc() {
        super(null);
        throw null;
    }
}
