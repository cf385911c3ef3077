// Stand-in (stubs/): the builder of zzca of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzbz extends zzafg {
    zzbz(byte[] unused) {
        super(zzca.zzg);
    }
}
