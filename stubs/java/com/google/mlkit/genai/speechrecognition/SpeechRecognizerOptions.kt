// Stand-in (stubs/): the recognizer options, not in the tree; written from their callers
// (preferred modes: 0 basic, 1 advanced).
package com.google.mlkit.genai.speechrecognition

import java.util.Locale
import java.util.concurrent.Executor

class SpeechRecognizerOptions private constructor(
    val locale: Locale,
    val preferredModes: List<Int>,
    val executor: Executor?,
) {
    class Builder internal constructor() {
        var locale: Locale = Locale.getDefault()
        var preferredMode: Int = 0
        var executor: Executor? = null

        fun build(): SpeechRecognizerOptions = SpeechRecognizerOptions(locale, listOf(preferredMode), executor)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
