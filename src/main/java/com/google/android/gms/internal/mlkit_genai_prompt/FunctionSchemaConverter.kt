/*
 * Converts a FunctionSchema tree into a Schema protobuf message, recursing through properties,
 * items and anyOf. Only fields that are non-null on the source are set, so the rest keep the
 * builder's defaults.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.schema.tools.FunctionSchema

fun FunctionSchema.toProto(): Schema {
  val builder = Schema.newBuilder()
  // Known schema types 1..7 keep their number; anything else becomes 0.
  builder.type =
    when (type) {
      // A type of 9 or -1, for example, is sent as 0.
      1 -> 1
      2 -> 2
      3 -> 3
      4 -> 4
      5 -> 5
      6 -> 6
      7 -> 7
      else -> 0
    }
  description?.let { builder.description = it }
  required?.let { builder.required = it }
  enum?.let { builder.enum = it }
  // Property names are kept as they are, and each value schema is converted by the same recursion.
  properties?.let { builder.properties = it.mapValues { (_, v) -> v.toProto() } }
  format?.let { builder.format = it }
  nullable?.let { builder.nullable = it }
  items?.let { builder.items = it.toProto() }
  minItems?.let { builder.minItems = it }
  maxItems?.let { builder.maxItems = it }
  minimum?.let { builder.minimum = it }
  maximum?.let { builder.maximum = it }
  minLength?.let { builder.minLength = it }
  maxLength?.let { builder.maxLength = it }
  pattern?.let { builder.pattern = it }
  anyOf?.let { anyOfList -> builder.anyOf = anyOfList.map { it.toProto() } }
  title?.let { builder.title = it }
  minProperties?.let { builder.minProperties = it }
  maxProperties?.let { builder.maxProperties = it }
  return builder.build()
}
