// Stand-in (stubs/): the ML Kit context, not in the tree. The real one is set up by ML Kit's init
// provider, which this app does not have; getInstance() fails until initializeIfNeeded was called.
package com.google.mlkit.common.sdkinternal

import android.content.Context

class MlKitContext private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var instance: MlKitContext? = null

        @JvmStatic
        fun initializeIfNeeded(context: Context): MlKitContext =
            instance ?: MlKitContext(context.applicationContext ?: context).also { instance = it }

        @JvmStatic
        fun getInstance(): MlKitContext =
            checkNotNull(instance) { "MlKitContext has not been initialized" }
    }
}
