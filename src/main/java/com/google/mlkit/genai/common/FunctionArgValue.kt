package com.google.mlkit.genai.common

/**
 * Sealed class representing a function argument value.
 */
public sealed class FunctionArgValue {
  /** Represents a string value. */
  public data class StringValue(public val value: String) : FunctionArgValue()

  /** Represents an integer value. */
  public data class IntValue(public val value: Int) : FunctionArgValue()

  /** Represents a long value. */
  public data class LongValue(public val value: Long) : FunctionArgValue()

  /** Represents a double value. */
  public data class DoubleValue(public val value: Double) : FunctionArgValue()

  /** Represents a boolean value. */
  public data class BoolValue(public val value: Boolean) : FunctionArgValue()

  /** Represents a map value. */
  public data class MapValue(public val map: Map<String, FunctionArgValue>) : FunctionArgValue()

  /** Represents a list value. */
  public data class ListValue(public val values: List<FunctionArgValue>) : FunctionArgValue()
}
