// Stand-in (stubs/): the model status reply of the recognition service of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzbr(
    private val downloaded: List<Model>,
    private val downloadable: List<Model>,
    private val downloading: List<Model>,
) {
    class Model(private val tag: String, private val id: Long) {
        class Tag(private val value: String) { fun zza(): String = value }
        class Id(private val value: Long) { fun zza(): Long = value }

        fun zza(): Tag = Tag(tag)
        fun zzc(): Id = Id(id)
    }

    fun zza(): List<Model> = downloaded
    fun zzc(): List<Model> = downloadable
    fun zzd(): List<Model> = downloading
}
