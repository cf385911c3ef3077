/*
 * Describes the expected shape of a generated response as an immutable tree of schema nodes, where
 * ARRAY nodes hold an items child and OBJECT nodes hold named property children. Callers fill a
 * Builder and call build, which copies the collections and invokes the private constructor. The
 * constructor computes the subtree depth and node count, then validates, so every instance that
 * exists has passed these checks. Because children are built first, each subtree was already
 * validated when it was constructed.
 */
package com.google.mlkit.genai.schema.response

import androidx.annotation.IntDef
import java.util.Objects
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * A schema for response types, similar to the OpenAPI schema object.
 */
class ResponseSchema private constructor(
  /** The schema type, one of the [SchemaType] constants. */
  @param:SchemaType val type: Int,
  /**
   * The format of the data. Only applicable for STRING, NUMBER and INTEGER types. Must be
   * `null` for any other type.
   */
  val format: String?,
  /** The description of the data. */
  val description: String?,
  /**
   * Indicates if the value may be null.
   */
  val nullable: Boolean?,
  /**
   * Possible values of the element if it is an enum. Only applicable for STRING, NUMBER
   * and INTEGER types. Must be empty for any other type.
   */
  val enumValues: List<String>,
  /**
   * Schema of the elements if it is an array. Only applicable if type is ARRAY.
   * Must be `null` for any other type.
   */
  val items: ResponseSchema?,
  /**
   * The maximum number of elements inside an array. Only applicable for ARRAY
   * type. Must be `null` for any other type.
   */
  val maxItems: Long?,
  /**
   * The minimum number of elements inside an array. Only applicable for ARRAY
   * type. Must be `null` for any other type.
   */
  val minItems: Long?,
  /**
   * The required child properties. Only applicable if type is OBJECT.
   */
  val required: List<String>,
  /**
   * The properties of the object. Only applicable if type is OBJECT.
   */
  val properties: Map<String, ResponseSchema>,
  /**
   * Minimum value for a number or integer. Only applicable for NUMBER and
   * INTEGER types. Must be `null` for any other type.
   */
  val minimum: Double?,
  /**
   * Maximum value for a number or integer. Only applicable for NUMBER and
   * INTEGER types. Must be `null` for any other type.
   */
  val maximum: Double?,
) {
  /**
   * Computed from the children's stored depths, so the tree is not walked again; a leaf is 1.
   * Example: an OBJECT whose property is an ARRAY of STRING gives 1, 2, 3 from the bottom up. It
   * must be declared before the init block, since initializers run in textual order and validate
   * reads it.
   */
  private val nestingDepth: Int = 1 + (nestedSchemas()
    .maxOfOrNull { it.nestingDepth } ?: 0)

  /**
   * Counts this node plus every node in each child subtree. A child instance used in two places is
   * counted twice; an OBJECT with two STRING properties gives 1 + 1 + 1 = 3.
   */
  private val nodeCount: Long = 1L + nestedSchemas().sumOf { it.nodeCount }

  init {
    validate()
  }

  /** Returns this schema's immediate child schemas: array [items] and object [properties]. */
  private fun nestedSchemas(): List<ResponseSchema> = listOfNotNull(items) + properties.values

  /** Requires an array item count to fit in a non-negative Int. */
  private fun requireItemCount(name: String, value: Long) {
    // Rejects negatives and anything above Int.MAX_VALUE, e.g. -1 or 3000000000, even though the
    // fields are Long.
    require(value in 0L..2147483647L) { "$name must be between 0 and 2147483647, but was $value" }
  }

  /** Value-carrying fields may only be set for the types they apply to. */
  private fun requireOnlyForTypes(name: String, isSet: Boolean, allowedTypes: Set<Int>) {
    // Passes whenever the field is unset, whatever the type. Set on a wrong type, e.g. format on
    // BOOLEAN, it fails with "format is not supported for type BOOLEAN; it only applies to STRING,
    // INTEGER, NUMBER", following the set's insertion order.
    require(!isSet || type in allowedTypes) {
      "$name is not supported for type ${schemaTypeName(type)}; it only applies to " +
        allowedTypes.joinToString { schemaTypeName(it) }
    }
  }

  /**
   * Enforces the per-type scoping and bounds rules, plus the nesting-depth and node-count limits,
   * so a misuse is caught at construction time.
   */
  private fun validate() {
    // Because nestingDepth and nodeCount cover the whole subtree, these checks bound the entire
    // tree below this node; they run before the type is looked up.
    require(nestingDepth <= MAX_NESTING_DEPTH) {
      "ResponseSchema nesting depth $nestingDepth exceeds the maximum of $MAX_NESTING_DEPTH"
    }
    require(nodeCount <= MAX_NODE_COUNT) {
      "ResponseSchema has $nodeCount schema nodes, which exceeds the maximum of $MAX_NODE_COUNT"
    }

    // SchemaType has only source retention, so any Int can reach here; a value outside the seven
    // constants yields null and fails.
    val typeName = schemaTypeNameOrNull(type)
    require(typeName != null) { "type $type is not one of the ResponseSchema.SchemaType constants" }

    // For lists and maps, empty counts as unset, so an empty enumValues or properties is accepted
    // on every type; only a non-empty one is checked.
    requireOnlyForTypes("format", format != null, STRING_AND_NUMERIC_TYPES)
    requireOnlyForTypes("enumValues", enumValues.isNotEmpty(), STRING_AND_NUMERIC_TYPES)
    requireOnlyForTypes("items", items != null, setOf(SchemaType.ARRAY))
    requireOnlyForTypes("minItems", minItems != null, setOf(SchemaType.ARRAY))
    requireOnlyForTypes("maxItems", maxItems != null, setOf(SchemaType.ARRAY))
    requireOnlyForTypes("properties", properties.isNotEmpty(), setOf(SchemaType.OBJECT))
    requireOnlyForTypes("required", required.isNotEmpty(), setOf(SchemaType.OBJECT))
    requireOnlyForTypes("minimum", minimum != null, NUMERIC_TYPES)
    requireOnlyForTypes("maximum", maximum != null, NUMERIC_TYPES)

    // ARRAY needs items; the checks above already forbid items on every other type.
    require(type != SchemaType.ARRAY || items != null) { "items must be set for type $typeName" }

    // NaN and infinities are rejected; equal bounds, e.g. minimum 5.0 and maximum 5.0, pass the
    // ordering check.
    minimum?.let { require(it.isFinite()) { "minimum must be finite, but was $it" } }
    maximum?.let { require(it.isFinite()) { "maximum must be finite, but was $it" } }
    minimum?.let { min -> maximum?.let { max -> require(min <= max) { "minimum ($min) must not exceed maximum ($max)" } } }

    // Each bound's range is checked before their order, so a negative minItems reports the range
    // error first.
    minItems?.let { requireItemCount("minItems", it) }
    maxItems?.let { requireItemCount("maxItems", it) }
    minItems?.let { min -> maxItems?.let { max -> require(min <= max) { "minItems ($min) must not exceed maxItems ($max)" } } }

    // Every required name must be a property key; since required is only allowed on OBJECT, a
    // non-empty required list on another type has already failed above.
    for (key in required) {
      require(key in properties) { "required contains \"$key\", which is not a key of properties ${properties.keys}" }
    }

    // toLongOrNull does not trim, so "42" and "-7" pass while "4.0", " 42" or a value beyond the
    // Long range fail.
    if (type == SchemaType.INTEGER) {
      for (value in enumValues) {
        require(value.toLongOrNull() != null) {
          "enumValues of an INTEGER schema must be integers, but contains \"$value\""
        }
      }
    }

    if (type == SchemaType.NUMBER) {
      for (value in enumValues) {
        val number = value.toDoubleOrNull()
        require(number != null && number.isFinite()) {
          "enumValues of a NUMBER schema must be finite numbers, but contains \"$value\""
        }
      }
    }
  }

  /**
   * Compares all twelve fields with no identity shortcut, recursing into items and properties, so
   * cost grows with tree size. List fields are order-sensitive, so required ["a", "b"] differs
   * from ["b", "a"], while properties compares as a map regardless of entry order. hashCode hashes
   * the same fields to stay consistent.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is ResponseSchema) {
      return false
    }
    return type == other.type && format == other.format && description == other.description &&
      nullable == other.nullable && enumValues == other.enumValues && items == other.items &&
      maxItems == other.maxItems && minItems == other.minItems && required == other.required &&
      properties == other.properties && minimum == other.minimum && maximum == other.maximum
  }

  override fun hashCode(): Int =
    Objects.hash(
      type,
      format,
      description,
      nullable,
      enumValues,
      items,
      maxItems,
      minItems,
      required,
      properties,
      minimum,
      maximum,
    )

  /**
   * Child schemas print through their own toString, so the output nests the whole tree; only type
   * is rendered by name.
   */
  override fun toString(): String =
    "ResponseSchema(" +
      "type=${schemaTypeName(type)}, " +
      "format=$format, " +
      "description=$description, " +
      "nullable=$nullable, " +
      "enumValues=$enumValues, " +
      "items=$items, " +
      "maxItems=$maxItems, " +
      "minItems=$minItems, " +
      "required=$required, " +
      "properties=$properties, " +
      "minimum=$minimum, " +
      "maximum=$maximum" +
      ")"

  /** The set of supported schema types. */
  @IntDef(
    SchemaType.STRING,
    SchemaType.NUMBER,
    SchemaType.INTEGER,
    SchemaType.BOOLEAN,
    SchemaType.ARRAY,
    SchemaType.OBJECT,
    SchemaType.NULL,
  )
  /**
   * Source retention means the annotation only guides lint and IDE checks; at runtime type is a
   * plain Int, hence the check in validate.
   */
  @Retention(AnnotationRetention.SOURCE)
  annotation class SchemaType {
    companion object {
      const val STRING = 1
      const val NUMBER = 2
      const val INTEGER = 3
      const val BOOLEAN = 4
      const val ARRAY = 5
      const val OBJECT = 6
      const val NULL = 7
    }
  }

  /** Builder for [ResponseSchema]. */
  class Builder {
    /**
     * Left null until setType; build then throws IllegalArgumentException, the same exception type
     * the constructor's require calls raise.
     */
    @SchemaType private var type: Int? = null
    private var format: String? = null
    private var description: String? = null
    private var nullable: Boolean? = null
    private var enumValues: List<String> = emptyList()
    private var items: ResponseSchema? = null
    private var maxItems: Long? = null
    private var minItems: Long? = null
    private var required: List<String> = emptyList()
    private var properties: Map<String, ResponseSchema> = emptyMap()
    private var minimum: Double? = null
    private var maximum: Double? = null

    /** Required. Sets the schema type. */
    fun setType(@SchemaType type: Int): Builder {
      this.type = type
      return this
    }

    /**
     * Sets the format of the data.
     */
    fun setFormat(format: String?): Builder {
      this.format = format
      return this
    }

    /**
     * Sets the description of the data.
     */
    fun setDescription(description: String?): Builder {
      this.description = description
      return this
    }

    /**
     * Sets whether the value may be null.
     */
    fun setNullable(nullable: Boolean?): Builder {
      this.nullable = nullable
      return this
    }

    /**
     * Sets the possible values of the element if it is an enum.
     */
    fun setEnumValues(enumValues: List<String>): Builder {
      this.enumValues = enumValues
      return this
    }

    /** Sets the schema of the elements if it is an array. */
    fun setItems(items: ResponseSchema?): Builder {
      this.items = items
      return this
    }

    /** Sets the maximum number of elements inside an array. */
    fun setMaxItems(maxItems: Long?): Builder {
      this.maxItems = maxItems
      return this
    }

    /** Sets the minimum number of elements inside an array. */
    fun setMinItems(minItems: Long?): Builder {
      this.minItems = minItems
      return this
    }

    /** Sets the required child properties. */
    fun setRequired(required: List<String>): Builder {
      this.required = required
      return this
    }

    /** Sets the properties of the object. */
    fun setProperties(properties: Map<String, ResponseSchema>): Builder {
      this.properties = properties
      return this
    }

    /** Sets the minimum value for a number or integer. */
    fun setMinimum(minimum: Double?): Builder {
      this.minimum = minimum
      return this
    }

    /** Sets the maximum value for a number or integer. */
    fun setMaximum(maximum: Double?): Builder {
      this.maximum = maximum
      return this
    }

    /**
     * Copies enumValues, required and properties, so later changes to the caller's collections
     * cannot alter the built schema; child schemas are shared, not copied, as their fields cannot
     * change. The builder keeps its state, so it can be reused, and each build validates again.
     */
    fun build(): ResponseSchema {
      val type =
        this.type ?: throw IllegalArgumentException("type must be set on a ResponseSchema")
      return ResponseSchema(
        type = type,
        format = format,
        description = description,
        nullable = nullable,
        enumValues = enumValues.toList(),
        items = items,
        maxItems = maxItems,
        minItems = minItems,
        required = required.toList(),
        properties = properties.toMap(),
        minimum = minimum,
        maximum = maximum,
      )
    }
  }

  /**
   * MAX_NESTING_DEPTH counts levels with the root as 1 and MAX_NODE_COUNT counts every node,
   * matching how nestingDepth and nodeCount are computed.
   */
  companion object {
    /** The maximum number of schema levels (root = 1). */
    private const val MAX_NESTING_DEPTH = 32

    /** The maximum number of schema nodes in a [ResponseSchema]. */
    private const val MAX_NODE_COUNT = 1000L

    /** Types the numeric constraints `minimum`/`maximum` apply to. */
    private val NUMERIC_TYPES =
      setOf(ResponseSchema.SchemaType.INTEGER, ResponseSchema.SchemaType.NUMBER)

    /** Types that take a `format`: `STRING` and the numeric types. */
    private val STRING_AND_NUMERIC_TYPES =
      setOf(
        ResponseSchema.SchemaType.STRING,
        ResponseSchema.SchemaType.INTEGER,
        ResponseSchema.SchemaType.NUMBER,
      )

    /** Returns a new [ResponseSchema] builder. */
    @JvmStatic
    fun builder(): Builder = Builder()

    /** The `SchemaType` name to use in error messages, falling back to the raw value. */
    private fun schemaTypeName(type: Int): String = schemaTypeNameOrNull(type) ?: type.toString()

    /**
     * Returns null for unknown values; validate uses that to reject a type, while schemaTypeName
     * falls back to the number in messages.
     */
    private fun schemaTypeNameOrNull(type: Int): String? =
      when (type) {
        ResponseSchema.SchemaType.STRING -> "STRING"
        ResponseSchema.SchemaType.INTEGER -> "INTEGER"
        ResponseSchema.SchemaType.NUMBER -> "NUMBER"
        ResponseSchema.SchemaType.BOOLEAN -> "BOOLEAN"
        ResponseSchema.SchemaType.ARRAY -> "ARRAY"
        ResponseSchema.SchemaType.OBJECT -> "OBJECT"
        ResponseSchema.SchemaType.NULL -> "NULL"
        else -> null
      }
  }
}
