// Stand-in (stubs/): the builder of zzamr of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzamq extends zzafg {
    zzamq(byte[] unused) {
        super(zzamr.zze);
    }
}
