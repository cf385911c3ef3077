// Stand-in (stubs/): an enum field's numbers of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzdp {
    /** The enum number a stored value stands for; 0 where it stands for none. */
    static int zza(int value) {
        return value >= 1 && value <= 3 ? value : 0;
    }
}
