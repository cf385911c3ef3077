// Stand-in (stubs/): hands out the on-device model client, not in the tree; written from its callers.
package com.google.mlkit.genai.prompt

import com.google.android.gms.internal.mlkit_genai_prompt.GenerativeModelImpl

object Generation {
    val client: GenerativeModel get() = getClient(GenerationConfig())

    @JvmStatic
    fun getClient(config: GenerationConfig): GenerativeModel = GenerativeModelImpl(config)
}
