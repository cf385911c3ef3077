/*
 * Seeded with zzdx.zzi; zza writes a boolean into the held zzdx through zzdx.zzc and returns this
 * so calls can chain.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdw extends zzafg implements zzagq {
    zzdw(byte[] b) {
        super(zzdx.zzi);
    }

    public final zzdw zza(boolean b) {
        this.zzk();
        ((zzdx) this.zza).zzc(b);
        return this;
    }

    private zzdw() {
        super(null);
        throw null;
    }
}
