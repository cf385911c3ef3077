// Stand-in (stubs/): androidx.appfunctions' description of a function and of its data types, which
// no registry here serves; written from its callers.
package androidx.appfunctions.metadata

class AppFunctionMetadata(
    val id: String,
    val packageName: String,
    val description: String?,
    val deprecation: AppFunctionDeprecationMetadata?,
    val parameters: List<AppFunctionParameterMetadata>,
    val response: AppFunctionResponseMetadata,
    val packageMetadata: AppFunctionPackageMetadata,
) {
    /** The function's name as the device's states list it. */
    val name: String get() = id
}

class AppFunctionDeprecationMetadata(val message: String?)

class AppFunctionParameterMetadata(
    val name: String,
    val isRequired: Boolean,
    val dataType: AppFunctionDataTypeMetadata,
    val description: String? = null,
)

class AppFunctionResponseMetadata(val valueType: AppFunctionDataTypeMetadata, val description: String? = null)

class AppFunctionPackageMetadata(val components: AppFunctionComponentsMetadata)

class AppFunctionComponentsMetadata(val dataTypes: Map<String, AppFunctionDataTypeMetadata> = emptyMap())

abstract class AppFunctionDataTypeMetadata(val isNullable: Boolean, val description: String?)

class AppFunctionStringTypeMetadata(
    isNullable: Boolean,
    description: String? = null,
    val enumValues: Set<String>? = null,
    val format: String? = null,
    val regexPattern: String? = null,
) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionIntTypeMetadata(isNullable: Boolean, description: String? = null, val enumValues: Set<Int>? = null) :
    AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionLongTypeMetadata(isNullable: Boolean, description: String? = null) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionFloatTypeMetadata(isNullable: Boolean, description: String? = null) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionDoubleTypeMetadata(isNullable: Boolean, description: String? = null) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionBooleanTypeMetadata(isNullable: Boolean, description: String? = null) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionArrayTypeMetadata(val itemType: AppFunctionDataTypeMetadata, isNullable: Boolean, description: String? = null) :
    AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionObjectTypeMetadata(
    val properties: Map<String, AppFunctionDataTypeMetadata>,
    val required: List<String>,
    val qualifiedName: String?,
    isNullable: Boolean,
    description: String?,
) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionAllOfTypeMetadata(
    val matchAll: List<AppFunctionDataTypeMetadata>,
    val qualifiedName: String?,
    isNullable: Boolean,
    description: String? = null,
) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionReferenceTypeMetadata(val referenceDataType: String, isNullable: Boolean, description: String? = null) :
    AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionParcelableTypeMetadata(val qualifiedName: String, isNullable: Boolean, description: String? = null) :
    AppFunctionDataTypeMetadata(isNullable, description)
