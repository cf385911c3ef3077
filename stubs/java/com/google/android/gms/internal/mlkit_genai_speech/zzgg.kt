// Stand-in (stubs/): the package a binding is allowed to reach of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzgg private constructor(val packageName: String) {
    companion object {
        @JvmStatic fun zzg(packageName: String) = zzgg(packageName)
    }
}
