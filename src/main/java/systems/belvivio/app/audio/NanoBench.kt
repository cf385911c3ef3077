/*
 * Benchmarks on-device speech transcription with ML Kit GenAI and turns the outcomes into a JSON
 * report. run handles one file in one locale: it checks the model status, downloads the model when
 * needed, then transcribes and reduces everything to a Result. body then gathers those Results
 * with device details. Each run builds its own recognizer and closes it in finally, so runs share
 * no state.
 */
package systems.belvivio.app.audio

import android.os.Build
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.audio.AudioSource
import com.google.mlkit.genai.speechrecognition.SpeechRecognition
import com.google.mlkit.genai.speechrecognition.SpeechRecognizerResponse
import com.google.mlkit.genai.speechrecognition.speechRecognizerOptions
import com.google.mlkit.genai.speechrecognition.speechRecognizerRequest
import systems.belvivio.app.L
import systems.belvivio.app.R
import java.io.File
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Banc d'essai de la transcription Gemini Nano (ML Kit GenAI).
 */
object NanoBench {

    /** Les locales testees : celle de l'app, puis l'anglais. */
    val LOCALES: List<java.util.Locale> =
        listOf(L.locale(), java.util.Locale.US)

    /** Android 12 (API 31) minimum. */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * One per locale run: status is "unavailable", "failed" or "done", and featureStatus is the
     * statusName of the last check, or "?" when an exception escaped.
     */
    data class Result(
        val locale: String,
        /** Resultat terminal visible de la transcription. */
        val status: String,
        /** Etat du modele Nano : disponibilite, telechargement, pret. */
        val featureStatus: String,
        val text: String = "",
        val ms: Long = 0,
        val downloadMs: Long = 0,
        val error: String? = null,
    ) {
        /**
         * The mode key is always "advanced", matching preferredMode 1 in run.
         */
        fun json(): JsonObject = JsonObject().apply {
            addProperty("locale", locale)
            addProperty("mode", "advanced")
            addProperty("status", status)
            addProperty("feature_status", featureStatus)
            addProperty("text", text)
            addProperty("ms", ms)
            addProperty("download_ms", downloadMs)
            // Message d'erreur borne a 300 caracteres.
            error?.let { addProperty("error", it.take(300)) }
        }
    }

    /** Transcrit [file] en [locale]. [progress] recoit une ligne d'etat lisible
     *  (telechargement: megaoctets arrives). Une exception devient un [Result]
     *  en echec. */
    suspend fun run(file: File, locale: java.util.Locale, progress: (String) -> Unit): Result {
        val language = locale.toLanguageTag()
        val recognizer = SpeechRecognition.getClient(
            speechRecognizerOptions {
                this.locale = locale
                // 1 : mode avance
                preferredMode = 1
            },
        )
        try {
            // A status of 0 ends the run at once, with no download or transcription attempted.
            var featureStatus = recognizer.checkStatus()
            // Statut 0 : modele indisponible.
            if (featureStatus == 0)
                return Result(language, "unavailable", statusName(featureStatus))

            var downloadMs = 0L
            // Statuts 1 et 2 : modele telechargeable ou en cours de telechargement.
            if (featureStatus == 1 || featureStatus == 2) {
                // downloadMs spans the whole download flow, progress callbacks included.
                val start = System.currentTimeMillis()
                progress(L.t(R.string.nano_bench_telechargement_modele, language))
                var dlError: Throwable? = null
                // A failure does not throw here; the last DownloadFailed is kept and reported once
                // the flow completes. Progress is shown in whole megabytes: 5,242,880 bytes /
                // 1,048,576 = 5, and integer division truncates.
                recognizer.download().collect { says ->
                    when (says) {
                        is DownloadStatus.DownloadProgress ->
                            progress(L.t(R.string.nano_bench_telechargement_mo, language, says.totalBytesDownloaded / (1 shl 20)))
                        is DownloadStatus.DownloadFailed -> dlError = says.e
                        else -> {}
                    }
                }
                downloadMs = System.currentTimeMillis() - start
                dlError?.let {
                    return Result(language, "failed", statusName(featureStatus), downloadMs = downloadMs, error = "download: ${it.message}")
                }
                // The status is checked again so the report shows the state after the download;
                // transcription goes ahead whatever the new value is.
                featureStatus = recognizer.checkStatus()
            }

            progress(L.t(R.string.nano_bench_transcription_cours, language))
            var finalText = StringBuilder()
            // Keeps the last ErrorResponse message. Any error makes the status "failed", but the
            // partial text is still returned.
            var error: String? = null
            val start = System.currentTimeMillis()
            // use closes the audio source after collection ends, even if it throws.
            AudioSource.fromFile(file).use { source ->
                recognizer.startRecognition(
                    speechRecognizerRequest { audioSource = source },
                ).collect { response ->
                    when (response) {
                        is SpeechRecognizerResponse.FinalTextResponse -> {
                            // Final segments are joined with one space and no leading space:
                            // "bonjour" then "le monde" gives "bonjour le monde", and progress
                            // reports 16 characters.
                            if (finalText.isNotEmpty()) finalText.append(' ')
                            finalText.append(response.text)
                            progress(L.t(R.string.nano_bench_caracteres, language, finalText.length))
                        }
                        is SpeechRecognizerResponse.ErrorResponse -> error = response.e.message ?: response.e.javaClass.simpleName
                        else -> {} // autres reponses ignorees
                    }
                }
            }
            // ms covers only recognition, from just before the source opens to the end of
            // collection.
            val ms = System.currentTimeMillis() - start
            return Result(
                locale = language,
                status = if (error == null) "done" else "failed",
                featureStatus = statusName(featureStatus),
                text = finalText.toString(),
                ms = ms,
                downloadMs = downloadMs,
                error = error,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions from checkStatus, the download or recognition end up here; feature status
            // becomes "?" and both timings drop to 0.
            return Result(language, "failed", "?", error = e.message ?: e.javaClass.simpleName)
        } finally {
            // Runs on every exit, including the early returns.
            recognizer.close()
        }
    }

    /**
     * Unknown codes are kept visible, for example 7 gives "status_7".
     */
    private fun statusName(s: Int): String = when (s) {
        0 -> "unavailable"
        1 -> "downloadable"
        2 -> "downloading"
        3 -> "available"
        else -> "status_$s"
    }

    /** Le corps JSON du rapport ; [app] y est repris tel quel. */
    fun body(results: List<Result>, audioSeconds: Double?, app: String): JsonObject = JsonObject().apply {
        addProperty("app", app)
        addProperty("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        addProperty("android", Build.VERSION.RELEASE)
        // audio_s is left out when the duration is unknown.
        audioSeconds?.let { addProperty("audio_s", it) }
        add("results", JsonArray().apply { results.forEach { add(it.json()) } })
    }
}
