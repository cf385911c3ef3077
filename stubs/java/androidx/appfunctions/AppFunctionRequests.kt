// Stand-in (stubs/): androidx.appfunctions' search spec, execution request and response and the
// state of a function, which no registry here serves; written from their callers.
package androidx.appfunctions

class AppFunctionSearchSpec(val packageNames: Set<String>? = null)

class AppFunctionState(val functionName: String, val isEnabled: Boolean)

class ExecuteAppFunctionRequest(val targetPackageName: String, val functionIdentifier: String, val functionParameters: AppFunctionData)

/** The parameters or the result of a function: named values. */
class AppFunctionData(val values: Map<String, Any?>)

sealed class ExecuteAppFunctionResponse {
    class Success(val returnValue: AppFunctionData) : ExecuteAppFunctionResponse()

    class Error(val error: AppFunctionException) : ExecuteAppFunctionResponse()
}
