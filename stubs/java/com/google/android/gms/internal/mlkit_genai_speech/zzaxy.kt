// Stand-in (stubs/): the builder of a binder channel of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

import android.content.Context
import java.util.concurrent.Executor

class zzaxy private constructor(private val target: zzaxt, private val context: Context) {
    private var policy: zzjf? = null
    private var flags: zzaxx = zzaxx.zza
    private var executor: Executor? = null

    fun zzf(value: zzjf) { policy = value }
    fun zze(value: zzaxx) { flags = value }
    fun zzg(value: zzaya) {}
    fun zzc(value: Executor) { executor = value }
    fun zzb(): zzavk = zzavk(context, target.component)

    companion object {
        @JvmStatic fun zzd(target: zzaxt, context: Context) = zzaxy(target, context)
    }
}
