// Stand-in (stubs/): the builder of zzaie of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzaid extends zzafg {
    zzaid(byte[] unused) {
        super(zzaie.zzn);
    }
}
