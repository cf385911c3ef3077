/*
 * Suspends and forwards the request unchanged to the model's direct generation, returning its
 * result.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest

internal suspend fun generateContent(
    model: GenerativeModelImpl,
    request: GenerateContentRequest,
) = model.generateContentDirect(request)
