// Stand-in (stubs/): builder of the speech SDK's generated messages (see zzafm), written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public abstract class zzafg {
    protected zzafm zza;
    private boolean built;

    protected zzafg(zzafm defaultInstance) {
        this.zza = defaultInstance == null ? null : (zzafm) defaultInstance.zzb(4, null, null);
    }

    /** Before a change: a message already handed out stays as it was. */
    protected final void zzk() {
        if (built) {
            zza = zza.copy();
            built = false;
        }
    }

    /** The message built so far. */
    public final zzafm zzs() {
        built = true;
        return zza;
    }
}
