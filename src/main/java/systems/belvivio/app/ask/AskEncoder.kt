/*
 * Turns a question or a titled passage into a float vector by running an ONNX encoder on token
 * ids. The first embed call goes through open, which loads the vocabulary into a tokenizer, copies
 * the model asset to a file, creates the session and registers a low-memory watcher. Every later
 * call reuses that session. session and tokenizer are shared state, and embed and close are
 * synchronized over them. close, whether called directly or by the watcher, clears both, so the
 * next embed reloads them.
 */
package systems.belvivio.app.ask

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import java.io.File
import java.nio.LongBuffer

/**
 * On-device passage encoder run through ONNX Runtime. Questions are prefixed with "query: ",
 * indexed text with "passage: ".
 */
object AskEncoder {
    private const val MODEL = "ask/passage-encoder.onnx"
    private const val VOCAB = "ask/e5-vocab.tsv"

    /** Maximum number of tokens fed to the model. */
    const val MAX_TOKENS = 256

    /** Loaded once per process; access is guarded by @Synchronized on embed and close. */
    private var session: OrtSession? = null
    private var tokenizer: AskTokenizer? = null

    val supported: Boolean get() = AskStore.supported

    /** Returns the first row of the model's first output. */
    @Synchronized
    fun embed(context: Context, text: String): FloatArray {
        val session = open(context)
        // The !! holds because open always sets tokenizer before a session can exist, and close
        // clears both together. The ids are capped at MAX_TOKENS.
        val ids = tokenizer!!.encode(text, MAX_TOKENS)
        // The ids are widened to Long because the tensors are built from a LongBuffer, which gives
        // int64 input.
        val idsLong = LongArray(ids.size) { ids[it].toLong() }
        // This is a batch of one. For example, 12 ids give shape [1, 12], which both the ids and
        // mask tensors share.
        val shape = longArrayOf(1, idsLong.size.toLong())
        val env = OrtEnvironment.getEnvironment()

        OnnxTensor.createTensor(env, LongBuffer.wrap(idsLong), shape).use { idsT ->
            OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(idsLong.size) { 1L }), shape)
                .use { maskT ->
                    session.run(mapOf("input_ids" to idsT, "attention_mask" to maskT)).use { out ->
                        val hidden = out[0].value as Array<FloatArray>
                        // Returning from inside the nested use blocks closes the output, the mask
                        // tensor and the ids tensor on the way out.
                        return hidden[0]
                    }
                }
        }
    }

    fun query(context: Context, question: String): FloatArray =
        embed(context, "query: $question")

    fun passage(context: Context, title: String, text: String): FloatArray =
        embed(context, "passage: $title\n$text")

    /** Drop the session and the tokenizer; the next use reloads them. */
    @Synchronized
    fun close() {
        // runCatching lets the references below be cleared even if closing the session throws.
        runCatching { session?.close() }
        session = null
        tokenizer = null
    }

    // ── session ───────────────────────────────────────────────────────────────

    private fun open(context: Context): OrtSession {
        // Once a session exists, the tokenizer was set alongside it, so nothing needs reloading.
        session?.let { return it }
        // The application context is kept so that the callback registered in watch and the asset
        // reads don't hold the caller's context.
        val app = context.applicationContext

        watch(app)

        tokenizer = AskTokenizer(
            app.assets.open(VOCAB).use { it.readBytes().toString(Charsets.UTF_8) },
        )

        val model = modelFile(app)
        // Inference uses two intra-op threads.
        val options = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
        val env = OrtEnvironment.getEnvironment()
        return env.createSession(model.absolutePath, options).also { session = it }
    }

    /** Model copied once to noBackupFilesDir, since ORT is given a file path. */
    private fun modelFile(app: Context): File {
        val dir = File(app.noBackupFilesDir, "ask-model")
        dir.mkdirs()
        // This name acts as the version. Changing it makes the check below miss, so the directory
        // is cleared and the new model copied in.
        val version = "passage-encoder-e5s-lat30k-v1.onnx"
        val file = File(dir, version)
        // A missing or zero-length file is copied again, so an empty leftover never reaches ONNX
        // Runtime.
        if (file.isFile && file.length() > 0L) return file

        // Remove older copies before writing this one; the copy goes to a temp file and is renamed.
        dir.listFiles()?.forEach { it.delete() }

        val tmp = File(dir, "$version.tmp")
        app.assets.open(MODEL).use { input -> tmp.outputStream().use { input.copyTo(it) } }
        tmp.renameTo(file)
        return file
    }

    /** Frees the encoder and the store when the system reports low memory. Registered once. */
    private var watching = false
    private fun watch(app: Context) {
        // The flag is never reset, so close followed by a reload doesn't register a second
        // callback.
        if (watching) return
        watching = true
        app.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Higher trim levels count too. TRIM_MEMORY_UI_HIDDEN (20) and
                // TRIM_MEMORY_BACKGROUND (40) are at or above TRIM_MEMORY_RUNNING_LOW (10), so
                // hiding the UI also frees the encoder and the store.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    close()
                    AskStore.release()
                }
            }
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() { close(); AskStore.release() }
            override fun onConfigurationChanged(newConfig: Configuration) = Unit
        })
    }
}
