// Stand-in (stubs/): the check of an enum field's numbers of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzajl implements zzafs {
    static final zzajl zza = new zzajl();
}
