// Stand-in (stubs/): the GenAI SDK's exception, not in the tree; written from its callers
// (the SDK sources and the app read errorCode).
package com.google.mlkit.genai.common

class GenAiException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    constructor(message: String?, errorCode: Int) : this(message, null, errorCode)
    constructor(cause: Throwable, errorCode: Int) : this(cause.message, cause, errorCode)

    /** Marks an Int that holds one of these error codes. */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ErrorCode
}
