/*
 * Status line over StatusShimmer that switches between a phrase handed to words() and fixed text
 * handed to still(), setting the color on each call. It starts with still(null); confirm uses the
 * primary color, while step and plain use the secondary color.
 */
package systems.belvivio.app.ui

import android.content.Context
import systems.belvivio.app.R

/**
 * A status line that animates only while stepping through phrases. [step]
 * lights up the next phrase; [confirm] and [plain] stop, because the caller
 * has a real message.
 */
class SealLine(context: Context) : StatusShimmer(context) {
    init {
        // The line shows no text and stays still until the first call.
        still(null)
    }

    /** Light [text] up as the next step. */
    fun step(text: String) {
        setTextColor(SignedColors.color(context, R.color.text_secondary))
        words(text)
    }

    /** A checkpoint. Stops moving: being *done* is not busy. */
    fun confirm(text: String) {
        still(text)
        // Apart from the color, confirm makes the same still() call as plain.
        setTextColor(SignedColors.color(context, R.color.text_primary))
    }

    /** A hint or an error: caller-owned text, never animated, never mistaken for progress. */
    fun plain(text: CharSequence) {
        still(text)
        setTextColor(SignedColors.color(context, R.color.text_secondary))
    }
}
