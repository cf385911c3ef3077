/*
 * Defines feature identifiers as the Int constants 1 to 5. SOURCE retention drops the annotation
 * itself from compiled output and leaves only the constants.
 */
package com.google.mlkit.genai.prompt

/**
 * Feature flags for features available in ML Kit GenAI Prompt API.
 */
@Retention(AnnotationRetention.SOURCE)
public annotation class Feature {
  public companion object {
    public const val SYSTEM_PROMPT: Int = 1
    public const val THINKING_MODE: Int = 2
    public const val PREFIX_CACHING: Int = 3
    public const val STRUCTURED_OUTPUT: Int = 4
    public const val FUNCTION_CALLING: Int = 5
  }
}
