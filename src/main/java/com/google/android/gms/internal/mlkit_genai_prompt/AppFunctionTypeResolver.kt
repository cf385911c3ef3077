/*
 * Walks app function data type metadata to follow named references and merge allOf compositions
 * into one object type. It also checks whether an android.app.PendingIntent appears anywhere below
 * a type's top level. The public containsPendingIntent resolves the root and passes each child to
 * the private recursive overload. That overload shares a single-element IntArray budget of 1024
 * nodes with flattenAllOf, so the whole walk stays bounded even for large or self-referencing
 * schemas. Depth is capped at 32, and running out of budget or depth, or failing to flatten an
 * allOf, is answered with true.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.appfunctions.metadata.AppFunctionAllOfTypeMetadata
import androidx.appfunctions.metadata.AppFunctionArrayTypeMetadata
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionParcelableTypeMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata

object AppFunctionTypeResolver {
    @JvmStatic
    fun resolveReference(
        type: AppFunctionDataTypeMetadata,
        components: AppFunctionComponentsMetadata
    ): AppFunctionDataTypeMetadata? {
        // Resolve the reference chain to the final concrete type
        var current = type
        val seen = mutableSetOf<String>()

        // Follows references until a non-reference type appears. A name seen twice means a cycle:
        // with A -> B -> A, the second A returns null. A name missing from components also gives
        // null.
        while (current is AppFunctionReferenceTypeMetadata) {
            val referenceName = current.referenceDataType
            if (!seen.add(referenceName)) {
                return null
            }

            current = components.dataTypes[referenceName] ?: return null
        }

        return current
    }

    private fun containsPendingIntent(
        type: AppFunctionDataTypeMetadata,
        components: AppFunctionComponentsMetadata,
        budget: IntArray,
        depth: Int
    ): Boolean {
        // An exhausted node budget or depth limit counts as a possible match
        if (budget[0] <= 0 || depth >= 32) {
            return true
        }
        // The budget array is shared by every recursive call and by flattenAllOf, so this
        // decrement limits the nodes visited by the whole check, not just this branch.
        budget[0]--

        val resolvedType =
            resolveReference(
                type = type,
                components = components
            ) ?: return false

        // An unresolvable or cyclic reference has already returned false, unlike budget
        // exhaustion. Only parcelables whose qualifiedName is exactly android.app.PendingIntent
        // match, and other leaf types do not.
        return when (resolvedType) {
            is AppFunctionParcelableTypeMetadata ->
                resolvedType.qualifiedName == "android.app.PendingIntent"

            is AppFunctionArrayTypeMetadata -> containsPendingIntent(
                resolvedType.itemType,
                components,
                budget,
                depth + 1
            )

            is AppFunctionObjectTypeMetadata -> resolvedType.properties.values.any {
                containsPendingIntent(it, components, budget, depth + 1)
            }

            is AppFunctionAllOfTypeMetadata -> {
                // The allOf members are merged first so their combined properties can be searched,
                // and a failed merge is treated as a possible match.
                val flattenedType = flattenAllOf(
                    type = resolvedType,
                    components = components,
                    budget = budget,
                    depth = depth + 1
                ) ?: return true
                flattenedType.properties.values.any {
                    containsPendingIntent(it, components, budget, depth + 1)
                }
            }

            else -> false
        }
    }

    fun containsPendingIntent(
        type: AppFunctionDataTypeMetadata,
        components: AppFunctionComponentsMetadata
    ): Boolean {
        // Each public call gets a fresh budget, and the root itself is not charged against it.
        val budget = intArrayOf(1024)

        val resolvedType =
            resolveReference(
                type = type,
                components = components
            ) ?: return false

        return when (resolvedType) {
            // A parcelable at the top level is not reported
            is AppFunctionParcelableTypeMetadata -> false

            is AppFunctionArrayTypeMetadata -> containsPendingIntent(
                resolvedType.itemType,
                components,
                budget,
                0
            )

            is AppFunctionObjectTypeMetadata -> resolvedType.properties.values.any {
                // Children start at depth 0, so the private overload gives them the full 32
                // levels.
                containsPendingIntent(it, components, budget, 0)
            }

            is AppFunctionAllOfTypeMetadata -> {
                val flattenedType = flattenAllOf(
                    type = resolvedType,
                    components = components,
                    budget = budget,
                    depth = 0
                ) ?: return true
                flattenedType.properties.values.any {
                    containsPendingIntent(it, components, budget, 0)
                }
            }

            else -> false
        }
    }

    fun flattenAllOf(
        type: AppFunctionAllOfTypeMetadata,
        components: AppFunctionComponentsMetadata,
        budget: IntArray,
        depth: Int
    ): AppFunctionObjectTypeMetadata? {
        // Give up once the depth limit is reached
        if (depth >= 32) {
            return null
        }

        // The linked collections keep the members' order. A property name that comes back in a
        // later member replaces the earlier type, and required names are deduplicated.
        val properties = linkedMapOf<String, AppFunctionDataTypeMetadata>()
        val required = linkedSetOf<String>()

        // Each member costs one budget unit. A reference is resolved only one step: a missing name
        // aborts with null, while a reference to a non-object type is skipped like any other
        // non-object member.
        for (item in type.matchAll) {
            if (budget[0] <= 0) {
                return null
            }
            budget[0]--

            val objectType = when (item) {
                is AppFunctionReferenceTypeMetadata ->
                    (components.dataTypes[item.referenceDataType] ?: return null) as? AppFunctionObjectTypeMetadata

                is AppFunctionObjectTypeMetadata -> item
                is AppFunctionAllOfTypeMetadata -> flattenAllOf(
                    type = item,
                    components = components,
                    budget = budget,
                    depth = depth + 1
                ) ?: return null

                else -> null
            }
            if (objectType != null) {
                properties.putAll(objectType.properties)
                required.addAll(objectType.required)
            }
        }

        // The merged object keeps the allOf type's qualifiedName.
        return AppFunctionObjectTypeMetadata(
            properties = properties,
            required = required.toList(),
            qualifiedName = type.qualifiedName,
            false,
            ""
        )
    }
}
