// Stand-in (stubs/): the on-device model client, not in the tree; written from its callers
// (status 0 unavailable, 1 downloadable, 2 downloading, 3 available).
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import java.io.Closeable
import kotlinx.coroutines.flow.Flow

interface GenerativeModel : Closeable {
    suspend fun checkStatus(): Int

    fun download(): Flow<DownloadStatus>

    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse

    fun generateContentStream(request: GenerateContentRequest): Flow<GenerateContentResponse>
}
