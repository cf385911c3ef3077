package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.KeyWords

/** Small wording for one document screen. */
internal object DocWords {
    /**
     * What to tell somebody who cannot read this note: the owner must open it when this phone
     * only reads, else the fetch's own error.
     */
    fun notOpened(got: ServerApi.RecapFetch, readOnly: Boolean): String? =
        if (got.notForThisPhone && readOnly) KeyWords.DOC_OWNER_MUST_OPEN
        else got.error

    /** The word an adjustment write gets back when a mere reader wrote. */
    fun ownerOnly(): String = KeyWords.OWNER_ONLY_CORRECTS
}
