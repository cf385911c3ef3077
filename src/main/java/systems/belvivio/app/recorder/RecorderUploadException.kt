package systems.belvivio.app.recorder

/**
 * An upload failure. [retryable] tells whether the upload may be tried
 * again; [code] is the accompanying status code, 0 when there is none.
 */
class RecorderUploadException(
    message: String,
    val retryable: Boolean,
    val code: Int = 0,
) : Exception(message)
