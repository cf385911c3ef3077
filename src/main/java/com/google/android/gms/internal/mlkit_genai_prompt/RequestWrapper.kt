/*
 * Pairs a content request with an optional output class and schema flag; as a data class it
 * compares by value.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest
import kotlin.reflect.KClass

data class RequestWrapper(
    val generateContentRequest: GenerateContentRequest,
    val outputClass: KClass<*>?,
    val includeSchemaInPrompt: Boolean,
) {
  fun hasOutputSpec(): Boolean {
    return outputClass != null || generateContentRequest.zza() != null
  }

  fun shouldIncludeSchema(): Boolean {
    return if (outputClass != null) {
      includeSchemaInPrompt
    } else {
      generateContentRequest.zzb()
    }
  }
}
