/*
 * Builds cache names from the current time in milliseconds and the first eight characters of a
 * random UUID.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import java.util.UUID

object CacheNameGenerator {

  @JvmStatic
  fun generateName(): String {
    val timestamp = System.currentTimeMillis()
    val shortId = UUID.randomUUID().toString().substring(0, 8)
    return String.format("cache_%s_%s", timestamp, shortId)
  }
}
