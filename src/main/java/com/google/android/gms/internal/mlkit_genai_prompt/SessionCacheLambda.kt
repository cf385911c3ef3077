/*
 * Decides whether a request can reuse a stored session cache for the model's base name, and clears
 * the cache when the request's history no longer matches it. With valid metadata the request goes
 * to generateCachedDirect. Without it, generateRemoteDirect runs only when the request enables
 * cache writes. A null return means neither path ran.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.Content
import com.google.mlkit.genai.prompt.GenerateContentRequest
import kotlin.reflect.KClass

internal suspend fun sessionCache(
    model: GenerativeModelImpl,
    request: GenerateContentRequest,
    sessionId: String,
    transcript: List<Content>,
    streamingCallback: StreamingCallback?,
    responseType: KClass<out Any>,
    streamed: Boolean,
): Any? {
    val modelName: String
    try {
        modelName = model.getBaseModelName()
    } catch (e: GenAiException) {
        Log.w("GenerativeModel", "Failed to get base model name, falling back to major processor", e)
        // A failed base-name lookup is logged and returns null instead of propagating the
        // exception.
        return null
    }

    val systemPrompt = request.systemInstruction?.textString
    val tools = PromptRequestMapper.buildSortedTools(request)
    val staticPrefix = request.promptPrefix?.textString.orEmpty()
    val fullPrewarmKey =
        PromptPrefixUtils.staticPrefixKey(systemPrompt, tools, staticPrefix)

    val cacheEntry = CacheEntry(promptHash = fullPrewarmKey)

    var metadata =
        model.sessionCacheManager.getCacheMetadata(
            PromptUtils.getAppContext(),
            sessionId,
            modelName,
        )

    // This is the index of the last content whose role is 1, or -1 when no content has that role.
    val lastHistoryContentIndex =
        request.contents.indexOfLast { it.role == 1 }

    // Metadata is discarded when no content has role 1 or when the last role-1 content is the
    // final one. For example, 3 contents with role 1 at index 2 clear the session.
    if (metadata != null &&
        (lastHistoryContentIndex < 0 || lastHistoryContentIndex == request.contents.lastIndex)
    ) {
        model.sessionCacheManager.clearSession(PromptUtils.getAppContext(), sessionId)
        metadata = null
    }
    if (metadata != null &&
        metadata.prefixTokenCount > 0 &&
        !metadata.prefixHash.isNullOrBlank()
    ) {
        // This counts the contents up to and including the last role-1 entry, so index 4 gives 5.
        val currentPrefixTokenCount = lastHistoryContentIndex + 1
        // The session is cleared when this count differs from the stored prefixTokenCount, or when
        // the hash of that prefix from cacheEntry.matches differs from the stored prefixHash. The
        // request then takes the no-metadata path.
        if (
            currentPrefixTokenCount != metadata.prefixTokenCount ||
                cacheEntry.matches(request.contents, currentPrefixTokenCount) != metadata.prefixHash
        ) {
            Log.w(
                "GenerativeModel",
                "Session cache prefix mismatch for sessionId=$sessionId; invalidating " +
                    "session cache and rebuilding from full transcript.",
            )
            model.sessionCacheManager.clearSession(PromptUtils.getAppContext(), sessionId)
            metadata = null
        }
    }
    return if (metadata != null) {
        model.generateCachedDirect(
            request,
            sessionId,
            modelName,
            metadata,
            transcript,
            cacheEntry,
            streamingCallback,
            responseType,
            streamed,
        )
    } else {
        // When there is no metadata and cache writes are disabled, nothing is generated here.
        if (!request.enableSessionCacheWrite) return null
        model.generateRemoteDirect(
            request,
            sessionId,
            modelName,
            transcript,
            cacheEntry,
            streamingCallback,
            responseType,
            streamed,
        )
    }
}
