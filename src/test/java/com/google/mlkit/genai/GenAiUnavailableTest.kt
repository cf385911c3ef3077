package com.google.mlkit.genai

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.generateContentRequest
import com.google.mlkit.genai.speechrecognition.SpeechRecognition
import com.google.mlkit.genai.speechrecognition.speechRecognizerOptions
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** This host has neither the model service (AICore) nor the speech service: the SDK's own code
 *  reports them unavailable, which is what the app's fallbacks rest on. */
@RunWith(RobolectricTestRunner::class)
class GenAiUnavailableTest {

    @Test
    fun promptModelIsUnavailable() = runBlocking {
        val model = Generation.client
        assertEquals(0, model.checkStatus())
        val failed = model.download().toList().single() as DownloadStatus.DownloadFailed
        assertEquals(-101, failed.e.errorCode)
        val answer = runCatching { model.generateContentStream(generateContentRequest(TextPart("q")) { topK = 16 }).first() }
        assertTrue(answer.exceptionOrNull() is GenAiException)
    }

    @Test
    fun speechRecognizerIsUnavailable() = runBlocking {
        val recognizer = SpeechRecognition.getClient(speechRecognizerOptions { locale = Locale.FRANCE; preferredMode = 1 })
        assertEquals(0, recognizer.checkStatus())
        val download = runCatching { recognizer.download().toList() }
        assertEquals(8, (download.exceptionOrNull() as GenAiException).errorCode)
        recognizer.close()
    }
}
