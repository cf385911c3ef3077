/*
 * Deletes the session's stored cache for the model name through the same manager call that
 * clearSessionCache uses.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

internal suspend fun clearSessionPrefix(
    model: GenerativeModelImpl,
    sessionId: String,
    modelName: String,
) {
    model.sessionCacheManager.deleteCache(PromptUtils.getAppContext(), sessionId, modelName)
}
