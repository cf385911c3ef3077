// Stand-in (stubs/): androidx.appfunctions' errors, which no registry here serves; written from their
// callers, which tell them apart by kind.
package androidx.appfunctions

open class AppFunctionException(val errorMessage: String?) : Exception(errorMessage)

class AppFunctionDeniedException(message: String? = null) : AppFunctionException(message)
class AppFunctionInvalidArgumentException(message: String? = null) : AppFunctionException(message)
class AppFunctionDisabledException(message: String? = null) : AppFunctionException(message)
class AppFunctionFunctionNotFoundException(message: String? = null) : AppFunctionException(message)
class AppFunctionElementNotFoundException(message: String? = null) : AppFunctionException(message)
class AppFunctionElementAlreadyExistsException(message: String? = null) : AppFunctionException(message)
class AppFunctionLimitExceededException(message: String? = null) : AppFunctionException(message)
class AppFunctionPermissionRequiredException(message: String? = null) : AppFunctionException(message)
class AppFunctionNotSupportedException(message: String? = null) : AppFunctionException(message)
class AppFunctionCancelledException(message: String? = null) : AppFunctionException(message)
class AppFunctionAppUnknownException(message: String? = null) : AppFunctionException(message)
class AppFunctionSystemUnknownException(message: String? = null) : AppFunctionException(message)
