/*
 * Holds a single token count in a data class, so two responses are equal when their counts match.
 */
package com.google.mlkit.genai.prompt

/** Response for `countTokens`. */
public data class CountTokensResponse(
  /** The number of tokens in the prompt. */
  public val totalTokens: Int
) {
  public companion object
}
