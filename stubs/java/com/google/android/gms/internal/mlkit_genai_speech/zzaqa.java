// Stand-in (stubs/): the busy-state part of a recognition response of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaqa extends zzafm implements zzagq {
    static final zzaqa DEFAULT_INSTANCE = new zzaqa();
    private zzcb state;

    private zzaqa() {
    }

    public static zzaqa zze() {
        return DEFAULT_INSTANCE;
    }

    /** The recognizer state this part carries. */
    public final zzcb zzc() {
        return state == null ? zzcb.zze() : state;
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        return op == 4 ? new zzaqa() : op == 6 ? DEFAULT_INSTANCE : null;
    }
}
