/*
 * Suspends and returns the model's token limit as reported by getTokenLimit.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

internal suspend fun tokenLimit(
    model: GenerativeModelImpl,
): Int = model.getTokenLimit()
