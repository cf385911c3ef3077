// Stand-in (stubs/): the schema of a function's parameters or result, not in the tree; written from
// its callers (type 1 string, 2 number, 3 integer, 4 boolean, 5 array, 6 object).
package com.google.mlkit.genai.schema.tools

data class FunctionSchema(
    val type: Int,
    val description: String? = null,
    val required: List<String>? = null,
    val enum: List<String>? = null,
    val properties: Map<String, FunctionSchema>? = null,
    val format: String? = null,
    val nullable: Boolean? = null,
    val items: FunctionSchema? = null,
    val minItems: Long? = null,
    val maxItems: Long? = null,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val minLength: Long? = null,
    val maxLength: Long? = null,
    val pattern: String? = null,
    val anyOf: List<FunctionSchema>? = null,
    val title: String? = null,
    val minProperties: Long? = null,
    val maxProperties: Long? = null,
) {
    fun withDescription(description: String?, nullable: Boolean?): FunctionSchema =
        copy(description = description, nullable = nullable)
}
