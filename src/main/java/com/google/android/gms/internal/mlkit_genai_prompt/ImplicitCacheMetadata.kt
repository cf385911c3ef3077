/*
 * Holds one implicit cache record and converts it to and from a JSONObject. toJson always writes
 * id, path, access time, model name and prefix token count, and leaves out the optional fields
 * when they are blank or not positive. fromJson reads every key with a default, so an omitted
 * field comes back as null or zero.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import org.json.JSONObject

data class ImplicitCacheMetadata(
    override val name: String,
    override val path: String,
    val lastAccessTime: Long,
    val modelName: String,
    val prefixTokenCount: Int,
    val sessionId: String?,
    val cachedContentCount: Int,
    /** Optional hash of the cached prefix. */
    val prefixHash: String?,
    val sizeBytes: Long,
) : CacheEntry {
  override fun toJson(): JSONObject = JSONObject().apply {
    put("id", name)
    put("path", path)
    put("last_access_time", lastAccessTime)
    put("model_name", modelName)
    put("prefix_token_count", prefixTokenCount)
    if (!sessionId.isNullOrBlank()) put("session_id", sessionId)
    // Counts and sizes of zero or less are not written, so they read back as 0; a sizeBytes of -1,
    // for example, round-trips to 0.
    if (cachedContentCount > 0) put("cached_content_count", cachedContentCount)
    if (!prefixHash.isNullOrBlank()) put("prefix_hash", prefixHash)
    if (sizeBytes > 0) put("size_bytes", sizeBytes)
  }

  /**
   * fromJson falls back to the name key when id is absent or empty, and to token_hash when
   * prefix_hash is.
   */
  companion object {
    @JvmStatic
    fun fromJson(obj: JSONObject): ImplicitCacheMetadata = ImplicitCacheMetadata(
      name = obj.optString("id", "").ifEmpty { obj.optString("name", "") },
      path = obj.optString("path", ""),
      lastAccessTime = obj.optLong("last_access_time", 0L),
      modelName = obj.optString("model_name", ""),
      prefixTokenCount = obj.optInt("prefix_token_count", 0),
      sessionId = obj.optString("session_id", "").takeIf { it.isNotBlank() },
      cachedContentCount = obj.optInt("cached_content_count", 0),
      prefixHash = obj.optString("prefix_hash", "").ifEmpty { obj.optString("token_hash", "") }.takeIf { it.isNotBlank() },
      sizeBytes = obj.optLong("size_bytes", 0L),
    )
  }
}
