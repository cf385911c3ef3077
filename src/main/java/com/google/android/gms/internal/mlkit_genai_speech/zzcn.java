/*
 * Builder for zzco: each setter calls zzk, forwards its argument to the matching setter on the
 * message in zza and returns this, so calls chain as in zzco.zza().zzc(s).zzd(r).
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcn extends zzafg implements zzagq {
    zzcn(byte[] bArr) {
        super(zzco.zzm);
    }

    public final zzcn zza(zzai audioConfig) {
        zzk();
        ((zzco) zza).zzc(audioConfig);
        return this;
    }

    /**
     * A null zzajb fails with NullPointerException when zzco.zzd calls zza on it.
     */
    public final zzcn zzb(zzajb encoding) {
        zzk();
        ((zzco) zza).zzd(encoding);
        return this;
    }

    public final zzcn zzc(String value) {
        zzk();
        ((zzco) zza).zze(value);
        return this;
    }

    public final zzcn zzd(zzl sampleRate) {
        zzk();
        ((zzco) zza).zzf(sampleRate);
        return this;
    }

    public final zzcn zze(zzau value) {
        zzk();
        ((zzco) zza).zzg(value);
        return this;
    }

    // Not meant to be called; always fails.
    private zzcn() {
        super(null);
        throw null;
    }
}
