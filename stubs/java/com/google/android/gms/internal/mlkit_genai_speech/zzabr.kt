// Stand-in (stubs/): the recognizer config named in the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

data class zzabr(val locale: String?, val modes: List<zzabq>)
