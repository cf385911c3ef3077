// Stand-in (stubs/): the builder of zzcb of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzbu extends zzafg {
    zzbu(byte[] unused) {
        super(zzcb.zze);
    }
}
