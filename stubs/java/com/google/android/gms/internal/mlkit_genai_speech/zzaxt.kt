// Stand-in (stubs/): the target of a binder channel of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

import android.content.ComponentName

class zzaxt private constructor(val component: ComponentName) {
    companion object {
        @JvmStatic fun zza(component: ComponentName) = zzaxt(component)
    }
}
