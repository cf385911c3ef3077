// Stand-in (stubs/): the security policy of a binder channel of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

import android.content.Context
import java.util.concurrent.Executor

class zzjf private constructor(val context: Context, val allowed: zzgg, val executor: Executor) {
    companion object {
        @JvmStatic fun zza(context: Context, allowed: zzgg, executor: Executor) = zzjf(context, allowed, executor)
    }
}
