// Stand-in (stubs/): the options of one recognition, not in the tree; written from their callers.
package com.google.mlkit.genai.speechrecognition

class RecognitionOptions private constructor(val enableWordTiming: Boolean) {
    class Builder {
        var enableWordTiming: Boolean = false

        fun build(): RecognitionOptions = RecognitionOptions(enableWordTiming)
    }
}
