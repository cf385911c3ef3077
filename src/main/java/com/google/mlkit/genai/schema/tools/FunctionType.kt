/*
 * Integer codes for schema value kinds, held as compile-time constants under an annotation kept
 * only in source.
 */
package com.google.mlkit.genai.schema.tools

@Retention(AnnotationRetention.SOURCE)
annotation class FunctionType {
  companion object {
    const val UNSPECIFIED = 0
    const val STRING = 1
    const val NUMBER = 2
    const val INTEGER = 3
    const val BOOLEAN = 4
    const val ARRAY = 5
    const val OBJECT = 6
    const val NULL = 7
  }
}
