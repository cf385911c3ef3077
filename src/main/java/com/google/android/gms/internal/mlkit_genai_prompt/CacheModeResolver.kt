/*
 * Chooses the cache mode from a streaming config. A session id with non-blank session text and an
 * empty prompt prefix selects multi-turn, any non-empty prefix selects static prefix, and
 * everything else selects none.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

object CacheModeResolver {
  @JvmStatic
  fun resolveCacheMode(streamingConfig: StreamingConfig?): CacheMode {
    return when {
      streamingConfig == null -> CacheMode.NONE
      streamingConfig.sessionId != null &&
        !streamingConfig.sessionText.isNullOrBlank() &&
        streamingConfig.promptPrefix.isEmpty() -> {
          CacheMode.MULTITURN_SESSION
        }
      streamingConfig.promptPrefix.isNotEmpty() -> {
        CacheMode.STATIC_PREFIX
      }
      else -> CacheMode.NONE
    }
  }
}
