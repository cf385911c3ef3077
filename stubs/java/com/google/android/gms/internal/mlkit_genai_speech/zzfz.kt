// Stand-in (stubs/): a list builder of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzfz<T> {
    private val items = ArrayList<T>()

    fun zzb(item: T): zzfz<T> = apply { items.add(item) }
    fun zzc(): List<T> = items.toList()
}
