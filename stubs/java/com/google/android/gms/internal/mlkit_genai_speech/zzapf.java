// Stand-in (stubs/): a generated message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzapf extends zzafm {
    static final zzapf zze = new zzapf();

    static zzapf getDefaultInstance() {
        return zze;
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        return op == 4 ? new zzapf() : zze;
    }
}
