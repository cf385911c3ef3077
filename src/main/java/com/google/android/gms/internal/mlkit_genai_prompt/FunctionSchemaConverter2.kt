/*
 * Converts app-function metadata into a FunctionDeclaration whose parameters and response are
 * FunctionSchema trees. toFunctionDeclaration builds one schema per parameter and one for the
 * response, all through the recursive buildDataTypeSchema. That method dispatches on the metadata
 * subtype and recurses into arrays, objects, allOf compositions and references, counting depth as
 * it goes. A single LogMessageBuilder is threaded through each conversion and is asked for
 * component data types, visited references, the expansion budget and the function name used in
 * warnings. A part that cannot be represented comes back as null: it is dropped when optional or
 * nullable, but a required non-nullable dependent makes its parent null too, up to the whole
 * declaration.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log

import androidx.appfunctions.metadata.AppFunctionAllOfTypeMetadata
import androidx.appfunctions.metadata.AppFunctionArrayTypeMetadata
import androidx.appfunctions.metadata.AppFunctionBooleanTypeMetadata
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata
import androidx.appfunctions.metadata.AppFunctionDoubleTypeMetadata
import androidx.appfunctions.metadata.AppFunctionFloatTypeMetadata
import androidx.appfunctions.metadata.AppFunctionIntTypeMetadata
import androidx.appfunctions.metadata.AppFunctionLongTypeMetadata
import androidx.appfunctions.metadata.AppFunctionMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionParameterMetadata
import androidx.appfunctions.metadata.AppFunctionParcelableTypeMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata
import androidx.appfunctions.metadata.AppFunctionStringTypeMetadata

import com.google.mlkit.genai.schema.tools.FunctionDeclaration
import com.google.mlkit.genai.schema.tools.FunctionSchema

internal object FunctionSchemaConverter2 {

  /**
   * Takes the text after the last '#', so "a#b#c" gives "c", while "pkg.Notes" (no '#') and "pkg#"
   * both give "(unnamed)".
   */
  fun extractFunctionName(id: String): String = id.substringAfterLast('#', "").ifEmpty { "(unnamed)" }

  fun toFunctionDeclaration(function: AppFunctionMetadata, name: String): FunctionDeclaration? {
    val builder = LogMessageBuilder(extractFunctionName(function.id), function.packageMetadata.components)
    val properties = LinkedHashMap<String, FunctionSchema>()
    // Keeps only the first parameter of each name, so a duplicate name cannot overwrite an earlier
    // property.
    val params = function.parameters.distinctBy { it.name }
    for (p in params) {
      val raw = buildDataTypeSchema(p.dataType, 0, builder)
      if (raw == null) {
        // Only a required, non-nullable parameter with no schema rejects the whole function;
        // optional or nullable ones are left out of the properties.
        if (p.isRequired && !p.dataType.isNullable) {
          val fn = extractFunctionName(function.id)
          Log.w("AppFunctionSchema", "Skipping app function $fn: required parameter '${p.name}' has no schema.")
          return null
        }
        continue
      }
      properties[p.name] = applyParameterDescription(raw, p)
    }
    val assembled = FunctionSchema(
      type = 6,
      properties = properties.toMap(),
      required = params
        .filter { it.isRequired && it.name in properties }
        .map { it.name }
        .toList()
        .takeIf { it.isNotEmpty() },
    )
    // The response is built only after every parameter has passed, so a rejected function never
    // converts its response.
    return FunctionDeclaration(
      name = name,
      description = buildDescription(function),
      parameters = assembled,
      response = buildResponseSchema(function, builder),
    )
  }

  private fun buildResponseSchema(function: AppFunctionMetadata, builder: LogMessageBuilder): FunctionSchema? {
    val raw = buildDataTypeSchema(function.response.valueType, 0, builder)
    if (raw == null) {
      return logUnrepresentableResponse(function, builder)
    }
    // A non-blank response description replaces the value type's own description, and its
    // nullability is kept.
    val resolved = function.response.description?.takeIf { it.isNotBlank() }
      ?.let { raw.withDescription(it, raw.nullable) } ?: raw
    // The value is wrapped as the single property "result" of an outer schema rather than returned
    // bare.
    val generatedSchema = FunctionSchema(
      type = 6,
      properties = mapOf("result" to resolved),
    )
    return generatedSchema
  }

  private fun logUnrepresentableResponse(
    function: AppFunctionMetadata,
    builder: LogMessageBuilder,
  ): FunctionSchema? {
    // Always returns null; it only decides whether to warn, which happens just when the type
    // resolves to a parcelable. A name such as "com.x.Photo" is logged as "Photo".
    val resolved = AppFunctionTypeResolver.resolveReference(function.response.valueType, builder.components())
    if (resolved is AppFunctionParcelableTypeMetadata) {
      val fn = extractFunctionName(function.id)
      Log.w("AppFunctionSchema", "App function $fn returns an unrepresentable parcelable '${resolved.qualifiedName.substringAfterLast('.')}'; dropping the response schema.")
    }
    return null
  }

  private fun buildObjectSchema(
    properties: Map<String, AppFunctionDataTypeMetadata>,
    required: List<String>,
    description: String?,
    nullable: Boolean?,
    depth: Int,
    builder: LogMessageBuilder,
  ): FunctionSchema? {
    val props = LinkedHashMap<String, FunctionSchema>()
    val requiredSet = required.toSet()
    for ((name, child) in properties) {
      val schema = buildDataTypeSchema(child, depth + 1, builder)
      if (schema == null) {
        // A required, non-nullable child with no schema makes the whole object null, and that null
        // then propagates to whatever contains the object.
        if (name in requiredSet && !child.isNullable) return null
        continue
      }
      props[name] = schema
    }
    return FunctionSchema(
      type = 6,
      description = description,
      nullable = nullable,
      properties = props.toMap(),
      required = requiredSet.filter { it in props }.takeIf { it.isNotEmpty() },
    )
  }

  private fun buildDataTypeSchema(
    node: AppFunctionDataTypeMetadata,
    depth: Int,
    builder: LogMessageBuilder,
  ): FunctionSchema? {
    // Every recursive step adds one to depth, so a chain of 32 nested levels stops here and the
    // caller treats the null as an unrepresentable part.
    if (depth >= 32) {
      Log.w("AppFunctionSchema", "App function ${builder.functionId()} schema nests deeper than 32 levels; dropping it.")
      return null
    }
    // Yields true or null, never false, so non-nullable types leave nullable unset.
    val nullable = node.isNullable.takeIf { it }
    val description = node.description?.takeIf { it.isNotBlank() }
    return when (node) {
      is AppFunctionStringTypeMetadata -> FunctionSchema(
        type = 1,
        description = description,
        enum = node.enumValues?.toList(),
        format = if (node.enumValues != null) "enum" else node.format,
        nullable = nullable,
        pattern = node.regexPattern,
      )
      is AppFunctionIntTypeMetadata -> FunctionSchema(
        type = 3,
        description = description,
        enum = node.enumValues?.map { it.toString() },
        format = "int32",
        nullable = nullable,
      )
      is AppFunctionLongTypeMetadata -> FunctionSchema(type = 3, description = description, format = "int64", nullable = nullable)
      is AppFunctionFloatTypeMetadata, is AppFunctionDoubleTypeMetadata ->
        FunctionSchema(type = 2, description = description, nullable = nullable)
      is AppFunctionBooleanTypeMetadata -> FunctionSchema(type = 4, description = description, nullable = nullable)
      is AppFunctionArrayTypeMetadata -> {
        // Arrays nested directly in arrays are not represented, and an item type with no schema
        // drops the whole array.
        if (node.itemType is AppFunctionArrayTypeMetadata) null
        else {
          val item = buildDataTypeSchema(node.itemType, depth + 1, builder)
          if (item == null) null
          else FunctionSchema(type = 5, description = description, nullable = nullable, items = item)
        }
      }
      is AppFunctionObjectTypeMetadata -> buildObjectSchema(node.properties, node.required, description, nullable, depth, builder)
      is AppFunctionAllOfTypeMetadata -> {
        // The allOf parts are merged into one property map and required list, then built like a
        // plain object at the same depth.
        val flattened = AppFunctionTypeResolver.flattenAllOf(node, builder.components(), builder.expansionBudget(), 0)
        if (flattened == null) null
        else buildObjectSchema(flattened.properties, flattened.required, description, nullable, depth, builder)
      }
      is AppFunctionReferenceTypeMetadata -> {
        // Inline the referenced data type. Self references, unresolved references, references to
        // non-object types and references beyond the expansion budget are dropped.
        val ref = node.referenceDataType
        // A reference already on the current expansion path is treated as recursive and is cut off
        // here instead of being expanded again.
        val resolved: FunctionSchema? = if (ref in builder.visitedRefs()) {
          Log.w("AppFunctionSchema", "App function ${builder.functionId()} schema references '$ref' from itself; dropping the recursive property.")
          null
        } else {
          val target = builder.components().dataTypes[ref]
          if (target == null) {
            Log.w("AppFunctionSchema", "App function ${builder.functionId()} schema has a reference '$ref' that resolves to nothing; dropping it.")
            null
          } else {
            // The reference target must resolve to an object or allOf type; scalar targets are
            // rejected even when they resolve.
            val targetType = AppFunctionTypeResolver.resolveReference(target, builder.components())
            when {
              targetType == null -> {
                Log.w("AppFunctionSchema", "App function ${builder.functionId()} schema has a reference chain from '$ref' that does not resolve; dropping it.")
                null
              }
              targetType !is AppFunctionObjectTypeMetadata && targetType !is AppFunctionAllOfTypeMetadata -> {
                Log.w("AppFunctionSchema", "App function ${builder.functionId()} schema references non-object type '$ref'; dropping the property.")
                null
              }
              // The unresolved target is expanded one level deeper, with the builder returned by
              // withReference for ref.
              builder.canExpand() ->
                buildDataTypeSchema(target, depth + 1, builder.withReference(ref))
              else -> {
                Log.w("AppFunctionSchema", "App function ${builder.functionId()} schema expands more than 512 references; dropping the rest.")
                null
              }
            }
          }
        }
        // The reference node's own description wins over the target's, and nullability always
        // comes from the reference node.
        resolved?.let { it.withDescription(description ?: it.description, nullable) }
      }
      else -> null
    }
  }

  private fun applyParameterDescription(schema: FunctionSchema, parameter: AppFunctionParameterMetadata): FunctionSchema {
    val description = parameter.description
    // A blank or missing parameter description keeps the schema's own description; otherwise it
    // replaces it, keeping nullability.
    return if (description.isNullOrBlank()) schema
    else schema.withDescription(description, schema.nullable)
  }

  private fun buildDescription(function: AppFunctionMetadata): String {
    // Falls back to the raw id when the description is missing or blank.
    val base = function.description?.takeIf { it.isNotBlank() } ?: function.id
    val deprecation = function.deprecation?.message?.takeIf { it.isNotBlank() }
    // "Sends mail" with the deprecation message "Use v2" gives "Sends mail", a blank line, then
    // "Deprecated: Use v2".
    return if (deprecation == null) base else "$base\n\nDeprecated: $deprecation"
  }
}
