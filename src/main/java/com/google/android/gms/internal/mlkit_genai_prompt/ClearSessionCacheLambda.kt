/*
 * Deletes the stored session cache for the given session id and model name, resolving the shared
 * application context first.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

internal suspend fun clearSessionCache(
    model: GenerativeModelImpl,
    sessionId: String,
    modelName: String,
) {
    model.sessionCacheManager.deleteCache(PromptUtils.getAppContext(), sessionId, modelName)
}
