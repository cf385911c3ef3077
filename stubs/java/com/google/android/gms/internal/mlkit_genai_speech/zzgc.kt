// Stand-in (stubs/): the optional values of the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

object zzgc {
    /** The value, given as present. */
    @JvmStatic fun zzi(value: String): String = value
}
