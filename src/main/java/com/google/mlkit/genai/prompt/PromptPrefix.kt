/*
 * Carries the text of a shared prompt prefix plus two flags saying whether the system instruction
 * and the tool definitions should be cached. The flags start false and only the secondary
 * constructors set them, so instances act as values compared on all three fields.
 */
package com.google.mlkit.genai.prompt

import java.util.Objects

/**
 * Specifies a shared prompt prefix.
 *
 * @param textString the text of the prompt prefix
 */
class PromptPrefix(val textString: String) {
  /**
   * Defaults to false; only the three-argument constructor changes it, and the two-flag
   * constructor delegates to that one.
   */
  private var cacheSystemInstruction: Boolean = false
  private var cacheTools: Boolean = false

  /**
   * @param textString the text of the prompt prefix
   * @param cacheSystemInstruction whether the system instruction should be cached
   * @param cacheTools whether the tool definitions should be cached
   */
  constructor(
    textString: String,
    cacheSystemInstruction: Boolean,
    cacheTools: Boolean,
  ) : this(textString) {
    // Runs after the primary constructor and overwrites the false defaults it left in both flags.
    this.cacheSystemInstruction = cacheSystemInstruction
    this.cacheTools = cacheTools
  }

  /**
   * Constructs a [PromptPrefix] with empty text that only declares which parts should be cached.
   *
   * @param cacheSystemInstruction whether the system instruction should be cached
   * @param cacheTools whether the tool definitions should be cached
   */
  constructor(cacheSystemInstruction: Boolean, cacheTools: Boolean) : this("", cacheSystemInstruction, cacheTools)

  fun shouldCacheSystemInstruction(): Boolean = cacheSystemInstruction

  fun shouldCacheTools(): Boolean = cacheTools

  /**
   * Lets callers write val (text) = prefix; the flags have no component functions, so
   * destructuring yields only the text.
   */
  operator fun component1(): String = textString

  /** Returns a copy with the given text, keeping the caching flags. */
  fun copy(textString: String = this.textString): PromptPrefix =
    PromptPrefix(textString, cacheSystemInstruction, cacheTools)

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is PromptPrefix) {
      return false
    }
    return textString == other.textString &&
      cacheSystemInstruction == other.cacheSystemInstruction &&
      cacheTools == other.cacheTools
  }

  override fun hashCode(): Int = Objects.hash(textString, cacheSystemInstruction, cacheTools)

  /**
   * Flags are listed only if one is true: PromptPrefix("a") prints PromptPrefix(textString=a),
   * while PromptPrefix("a", true, false) also prints both flag values.
   */
  override fun toString(): String =
    if (!cacheSystemInstruction && !cacheTools) {
      "PromptPrefix(textString=$textString)"
    } else {
      "PromptPrefix(textString=$textString, cacheSystemInstruction=$cacheSystemInstruction, cacheTools=$cacheTools)"
    }
}
