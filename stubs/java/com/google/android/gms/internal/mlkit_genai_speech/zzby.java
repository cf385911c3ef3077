// Stand-in (stubs/): a part of the recognizer state message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzby extends zzafm implements zzagq {
    static final zzby DEFAULT_INSTANCE = new zzby();

    private zzby() {
    }

    public static zzby zzc() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        return op == 4 ? new zzby() : op == 6 ? DEFAULT_INSTANCE : null;
    }
}
