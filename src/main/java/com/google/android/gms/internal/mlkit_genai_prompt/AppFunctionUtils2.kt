/*
 * Converts function argument wrappers into plain Kotlin values, turns an app function failure into
 * readable text, and builds names from a limited character set. The two naming helpers are
 * independent of each other. sanitizeName rewrites a name one character at a time. combineNames
 * joins the trailing parts of a function name and a bag name so the result stays at most 64
 * characters.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.appfunctions.AppFunctionException
import com.google.mlkit.genai.common.FunctionArgValue

/**
 * Helpers for unwrapping function argument values, reading app function errors and building
 * function names.
 */
internal object AppFunctionUtils2 {

    /**
     * Recurses into lists and maps, so nested wrappers come back as nested List and Map values
     * with the same keys and element order.
     */
    internal fun toRawValue(v: FunctionArgValue): Any? = when (v) {
        is FunctionArgValue.StringValue -> v.value
        is FunctionArgValue.BoolValue -> v.value
        is FunctionArgValue.IntValue -> v.value
        is FunctionArgValue.DoubleValue -> v.value
        is FunctionArgValue.LongValue -> v.value
        is FunctionArgValue.ListValue -> v.values.map { toRawValue(it) }
        is FunctionArgValue.MapValue -> v.map.mapValues { toRawValue(it.value) }
    }

    internal fun errorMessageOf(e: AppFunctionException): String {
        val message = e.errorMessage
        // A null, empty or whitespace-only message falls back to the error code string from
        // AppFunctionUtils.
        if (!message.isNullOrBlank()) {
            return message
        }

        return with(AppFunctionUtils) { e.toErrorCode() }
    }

    internal fun sanitizeName(name: String): String {
        // Replace any character that is not alphanumeric, '_' or '-' with underscore
        val valid = replaceInvalidChars(name)

        return valid
    }

    private fun replaceInvalidChars(name: String): String {
        fun Char.isValid() = this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this == '_' || this == '-'

        // Each input character maps to exactly one output character, so the length never changes;
        // for example "get.user name" becomes "get_user_name", and non-ASCII letters are replaced
        // too.
        return name.map { c ->
            when {
                c.isValid() -> c
                else -> '_'
            }
        }.joinToString("")
    }

    internal fun combineNames(functionName: String, bagName: String, maxLength: Int = 64): String {
        // Edge case: function name is empty
        if (functionName.isEmpty()) {
            val suffixLength = 64
            // Keeps the last 64 characters of the bag name. If that text starts with a digit or
            // '-', or is empty, it keeps the last 63 characters behind an '_' instead, so two
            // empty names yield "_".
            val suffix = bagName.takeLast(suffixLength).takeIf { it.firstOrNull().isIdentifierChar() }
                ?: bagName.takeLast(suffixLength - 1).let { "_$it" }
            return suffix
        }

        // Edge case: bag name is empty
        if (bagName.isEmpty()) {
            val suffixLength = 64
            val suffix = functionName.takeLast(suffixLength).takeIf { it.firstOrNull().isIdentifierChar() }
                ?: functionName.takeLast(suffixLength - 1).let { "_$it" }
            return suffix
        }

        // The function name gives its last 31 characters plus an optional '_' prefix, and the bag
        // name gives up to 32 characters, or 31 when prefixed. With the joining '_', the total is
        // at most 64; for example "9lives" and "tools" give "_9lives_tools".
        val shorterLengthTarget = 32
        val suffixOfFunctionNameMaxLength = shorterLengthTarget - 1

        val suffixOfFunctionName = functionName.takeLast(suffixOfFunctionNameMaxLength)

        val prefix = when {
            suffixOfFunctionName.firstOrNull().isIdentifierChar() -> ""
            else -> "_"
        }

        val maxSuffixLengthOfBagName = (shorterLengthTarget - prefix.length).coerceAtLeast(0)

        val suffixOfBagName = bagName.takeLast(maxSuffixLengthOfBagName)

        val combined = "$prefix$suffixOfFunctionName" + "_$suffixOfBagName"
        return combined
    }

    /**
     * Only ASCII letters and '_' may start a name here, and null, from an empty string, never
     * qualifies.
     */
    private fun Char?.isIdentifierChar(): Boolean = this != null && (this in 'a'..'z' || this in 'A'..'Z' || this == '_')
}
