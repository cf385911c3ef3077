// Stand-in (stubs/): the stats logger (events go to the log; there is no stats service here) of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

import android.util.Log

class zzadk internal constructor(private val feature: String) {
    fun zza(event: zzadl, type: zzwx) {
        Log.d("MlKitStats", "$feature $type $event")
    }
}
