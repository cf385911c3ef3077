/*
 * Tells callers whether prompt-prefix caching applies to a request in each mode, and what prefix
 * text still has to be sent. Multi-turn always caches and none never does. Static prefix defers to
 * canCacheWithPrefix, which needs a prefix, thinking turned off, and approval from
 * PromptRequestMapper given whether tools and a system instruction are present.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.schema.tools.FunctionDeclaration

/** Defines the active mode of the prompt prefix caching. */
enum class CacheMode(private val cacheable: Boolean) {
  /** Not using any cache. */
  NONE(false),
  /** Using the static prefix cache. */
  STATIC_PREFIX(true),
  /** Using the multi-turn session cache. */
  MULTITURN_SESSION(true);

  fun isCacheEnabled(
    request: GenerateContentRequest,
    declarations: List<*>,
  ): Boolean {
    return when (this) {
      NONE -> false
      STATIC_PREFIX -> canCacheWithPrefix(request, declarations)
      MULTITURN_SESSION -> true
    }
  }

  fun isCacheEligible(
    request: GenerateContentRequest,
    declarations: List<*>,
  ): Boolean {
    return when (this) {
      NONE -> false
      STATIC_PREFIX -> canCacheWithPrefix(request, declarations)
      MULTITURN_SESSION -> true
    }
  }

  // Cacheable modes return an empty string; otherwise the prompt prefix text is returned.
  fun getCachePrefixText(request: GenerateContentRequest): String {
    return if (!cacheable) {
      request.promptPrefix?.textString.orEmpty()
    } else {
      ""
    }
  }

  companion object {
    private fun canCacheWithPrefix(
      request: GenerateContentRequest,
      declarations: List<*>,
    ): Boolean {
      // Returns false early when there is no prefix, which is what makes the non-null assertion
      // below hold.
      val hasPrefix = request.promptPrefix != null
      if (!hasPrefix) {
        return false
      }

      return !request.enableThinking &&
        PromptRequestMapper.shouldUsePrefixCache(
          request.promptPrefix!!,
          declarations.isNotEmpty(),
          !request.systemInstruction?.textString.isNullOrEmpty(),
        )
    }
  }
}
