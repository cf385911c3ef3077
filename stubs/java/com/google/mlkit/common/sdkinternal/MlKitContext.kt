// Stand-in (stubs/): the ML Kit context, not in the tree; written from its callers. It holds the
// application context: the one given to initializeIfNeeded, else the process's application.
package com.google.mlkit.common.sdkinternal

import android.content.Context

class MlKitContext private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var instance: MlKitContext? = null

        @JvmStatic
        fun initializeIfNeeded(context: Context): MlKitContext =
            instance ?: MlKitContext(context.applicationContext ?: context).also { instance = it }

        @JvmStatic
        fun getInstance(): MlKitContext = instance
            ?: MlKitContext(checkNotNull(currentApplication()) { "MlKitContext has not been initialized" })

        /** The process's application, as the framework's ActivityThread holds it. */
        private fun currentApplication(): Context? = runCatching {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        }.getOrNull()
    }
}
