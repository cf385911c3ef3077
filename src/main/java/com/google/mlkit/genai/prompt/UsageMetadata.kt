/*
 * Holds three token counts (prompt, candidates, total) as given, with value equality over all
 * three fields; total is stored, not derived from the other two.
 */
package com.google.mlkit.genai.prompt

import java.util.Objects
import kotlin.jvm.JvmStatic

class UsageMetadata(
  val promptTokenCount: Int,
  val candidatesTokenCount: Int,
  val totalTokenCount: Int,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is UsageMetadata) {
      return false
    }
    return promptTokenCount == other.promptTokenCount &&
      candidatesTokenCount == other.candidatesTokenCount &&
      totalTokenCount == other.totalTokenCount
  }

  override fun hashCode(): Int = Objects.hash(promptTokenCount, candidatesTokenCount, totalTokenCount)

  override fun toString(): String =
    "UsageMetadata(promptTokenCount=$promptTokenCount, candidatesTokenCount=$candidatesTokenCount, " +
      "totalTokenCount=$totalTokenCount)"

  companion object zza {
    /**
     * Lets Java call UsageMetadata.create(...) without going through Companion; it only forwards
     * to the constructor.
     */
    @JvmStatic
    fun create(promptTokenCount: Int, candidatesTokenCount: Int, totalTokenCount: Int): UsageMetadata {
      return UsageMetadata(promptTokenCount, candidatesTokenCount, totalTokenCount)
    }
  }
}
