// Stand-in (stubs/): a binder channel to a service of another package of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.google.mlkit.genai.common.GenAiException

class zzavk internal constructor(private val context: Context, private val component: ComponentName) {
    @Volatile private var shut = false

    /** Before a call: the service must exist on this device, as a binding needs it. */
    fun bind() {
        check(!shut) { "channel shut down" }
        if (context.packageManager.resolveService(Intent().setComponent(component), 0) == null)
            throw GenAiException("UNAVAILABLE: no service ${component.flattenToShortString()}", 8)
    }

    fun zzd() { shut = true }
}
