/*
 * Translates an AppFunction exception into the ErrorCategory value used in telemetry, with one
 * category for each known exception subtype and a catch-all for anything else. The mapping keeps
 * no state, so any thread can call it.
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

object ErrorCategoryMapper {
  /**
   * JvmStatic lets Java callers call this as a static method on ErrorCategoryMapper instead of
   * going through INSTANCE.
   */
  @JvmStatic
  fun toErrorCategory(exception: AppFunctionException): ErrorCategory {
    // The branches are tested from top to bottom and the first matching type wins, so a subclass
    // placed below a type it extends would never be reached. A plain AppFunctionException, or any
    // subtype not listed here, yields ERROR_CATEGORY_UNKNOWN instead of failing.
    return when (exception) {
      is AppFunctionDeniedException -> ErrorCategory.ERROR_CATEGORY_DENIED
      is AppFunctionInvalidArgumentException -> ErrorCategory.ERROR_CATEGORY_INVALID_ARGUMENT
      is AppFunctionDisabledException -> ErrorCategory.ERROR_CATEGORY_DISABLED
      is AppFunctionFunctionNotFoundException -> ErrorCategory.ERROR_CATEGORY_FUNCTION_NOT_FOUND
      is AppFunctionElementNotFoundException -> ErrorCategory.ERROR_CATEGORY_ELEMENT_NOT_FOUND
      is AppFunctionElementAlreadyExistsException ->
        ErrorCategory.ERROR_CATEGORY_ELEMENT_ALREADY_EXISTS
      is AppFunctionLimitExceededException -> ErrorCategory.ERROR_CATEGORY_LIMIT_EXCEEDED
      is AppFunctionPermissionRequiredException ->
        ErrorCategory.ERROR_CATEGORY_PERMISSION_REQUIRED
      is AppFunctionNotSupportedException -> ErrorCategory.ERROR_CATEGORY_NOT_SUPPORTED
      is AppFunctionCancelledException -> ErrorCategory.ERROR_CATEGORY_CANCELLED
      is AppFunctionAppUnknownException -> ErrorCategory.ERROR_CATEGORY_APP_UNKNOWN
      is AppFunctionSystemUnknownException -> ErrorCategory.ERROR_CATEGORY_SYSTEM_UNKNOWN
      else -> ErrorCategory.ERROR_CATEGORY_UNKNOWN
    }
  }
}
