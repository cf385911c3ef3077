/*
 * Maps app-function exceptions to error-code strings and builds collision-free function
 * identifiers. The two helpers share no state: toErrorCode depends only on the exception's type,
 * and makeUniqueId depends only on its arguments and the set of names already in use.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.appfunctions.AppFunctionAppUnknownException
import androidx.appfunctions.AppFunctionCancelledException
import androidx.appfunctions.AppFunctionDeniedException
import androidx.appfunctions.AppFunctionDisabledException
import androidx.appfunctions.AppFunctionElementAlreadyExistsException
import androidx.appfunctions.AppFunctionElementNotFoundException
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.AppFunctionInvalidArgumentException
import androidx.appfunctions.AppFunctionLimitExceededException
import androidx.appfunctions.AppFunctionNotSupportedException
import androidx.appfunctions.AppFunctionPermissionRequiredException
import androidx.appfunctions.AppFunctionSystemUnknownException

internal object AppFunctionUtils {

  /**
   * Any exception type not listed here, including a bare AppFunctionException, maps to "UNKNOWN".
   */
  fun AppFunctionException.toErrorCode(): String = when (this) {
    is AppFunctionDeniedException -> "DENIED"
    is AppFunctionInvalidArgumentException -> "INVALID_ARGUMENT"
    is AppFunctionDisabledException -> "DISABLED"
    is AppFunctionFunctionNotFoundException -> "FUNCTION_NOT_FOUND"
    is AppFunctionElementNotFoundException -> "ELEMENT_NOT_FOUND"
    is AppFunctionElementAlreadyExistsException -> "ELEMENT_ALREADY_EXISTS"
    is AppFunctionLimitExceededException -> "LIMIT_EXCEEDED"
    is AppFunctionPermissionRequiredException -> "PERMISSION_REQUIRED"
    is AppFunctionNotSupportedException -> "NOT_SUPPORTED"
    is AppFunctionCancelledException -> "CANCELLED"
    is AppFunctionAppUnknownException -> "APP_FAILED"
    is AppFunctionSystemUnknownException -> "SYSTEM_FAILED"
    else -> "UNKNOWN"
  }

  /**
   * Builds a unique string ID for an app function from its owning [packageName] and [id].
   *
   * - Prefixes the package (`pkg.id`) unless [id] already starts with `"$pkg."`, then sanitizes the
   *   part before the last `#` (base) and the part after it (stem).
   * - Candidates: when [unqualifiedFallback] is false and the stem is non-empty, the stem alone and
   *   then the last `_` segment of the base combined with the stem; otherwise base combined with stem.
   * - If all candidates are taken, the last one gets an index suffix (`_2`, `_3`, …) within 64 chars.
   */
  fun makeUniqueId(
    packageName: String,
    id: String,
    taken: Set<String>,
    unqualifiedFallback: Boolean,
  ): String {
    // With package "com.a", the id "com.a.Notes#create" is kept as is, while "Notes#create"
    // becomes "com.a.Notes#create".
    val qualified = if (id.startsWith("$packageName.")) id else "$packageName.$id"
    val base = AppFunctionUtils2.sanitizeName(qualified.substringBeforeLast('#'))
    // With no '#', the stem is empty and the base is the whole qualified id, which selects the
    // single-candidate branch.
    val stem = AppFunctionUtils2.sanitizeName(qualified.substringAfterLast('#', ""))
    val candidates = if (!unqualifiedFallback && stem.isNotEmpty()) {
      listOf(
        AppFunctionUtils2.combineNames("", stem),
        AppFunctionUtils2.combineNames(base.substringAfterLast('_'), stem),
      )
    } else {
      listOf(AppFunctionUtils2.combineNames(base, stem))
    }
    // The candidates are tried in order. If all are taken, the suffixes _2, _3 and so on are
    // tried, truncating the name so that a 70-character last candidate becomes 62 characters plus
    // "_2". Each index yields a distinct name, so the search ends once it passes the finite taken
    // set.
    return candidates.firstOrNull { it !in taken }
      ?: candidates.last().let { last ->
        generateSequence(2) { it + 1 }
          .map { "${last.take(64 - "_$it".length)}_$it" }
          .first { it !in taken }
      }
  }
}
