// Stand-in (stubs/): the metadata sent with a call of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzavw {
    val entries = LinkedHashMap<String, Any>()

    fun zzc(key: String, value: Any) { entries[key] = value }
}
