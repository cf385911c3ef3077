package systems.belvivio.app.ask

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The encoder's asset is not shipped: the test makes a tiny model (its output is the token ids
 *  times the mask, as floats) and a vocabulary, and runs the encoder's own loading path. */
@RunWith(RobolectricTestRunner::class)
class AskEncoderTest {

    @After
    fun close() = AskEncoder.close()

    @Test
    fun encodesAQuestionThroughTheModel() {
        val app = RuntimeEnvironment.getApplication()
        val models = File(app.noBackupFilesDir, "ask-model").apply { mkdirs() }
        File(models, "passage-encoder-e5s-lat30k-v1.onnx").writeBytes(tinyModel())
        val vocab = listOf("<pad>\t0", "<s>\t0", "</s>\t0", "<unk>\t0", "▁query\t-1", ":\t-2", "▁bonjour\t-1", "▁le\t-1", "▁monde\t-1")
        val ctx = withAssets(app, mapOf("assets/ask/e5-vocab.tsv" to vocab.joinToString("\n").toByteArray()))

        val ids = AskTokenizer(vocab.joinToString("\n")).encode("query: bonjour le monde", AskEncoder.MAX_TOKENS)
        assertArrayEquals(FloatArray(ids.size) { ids[it].toFloat() }, AskEncoder.query(ctx, "bonjour le monde"), 0f)
    }

    /** A context whose assets are the given files. */
    private fun withAssets(app: Context, files: Map<String, ByteArray>): Context {
        val apk = File(app.cacheDir, "assets.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        return object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getAssets(): AssetManager = assets
        }
    }

    /** ONNX model: output = Cast(input_ids) * Cast(attention_mask), shape [1, n], opset 13. */
    private fun tinyModel(): ByteArray {
        fun cast(input: String, output: String) =
            msg(1 to input, 2 to output, 4 to "Cast", 5 to msg(1 to "to", 20 to 2L, 3 to 1L))
        fun tensor(name: String, type: Long) = msg(1 to name, 2 to msg(1 to msg(1 to type,
            2 to msg(1 to msg(1 to 1L), 1 to msg(2 to "n")))))
        val graph = msg(
            1 to cast("input_ids", "ids_f"), 1 to cast("attention_mask", "mask_f"),
            1 to msg(1 to "ids_f", 1 to "mask_f", 2 to "hidden", 4 to "Mul"),
            2 to "tiny", 11 to tensor("input_ids", 7L), 11 to tensor("attention_mask", 7L), 12 to tensor("hidden", 1L),
        )
        return msg(1 to 7L, 7 to graph, 8 to msg(1 to "", 2 to 13L))
    }

    /** A protobuf message: Long fields as varints, String and ByteArray fields length-delimited. */
    private fun msg(vararg fields: Pair<Int, Any>): ByteArray {
        val out = ByteArrayOutputStream()
        fun varint(v: Long) { var x = v; while (x and 0x7fL.inv() != 0L) { out.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()) }
        for ((field, value) in fields) when (value) {
            is Long -> { varint((field shl 3).toLong()); varint(value) }
            else -> {
                val bytes = if (value is String) value.toByteArray() else value as ByteArray
                varint((field shl 3 or 2).toLong()); varint(bytes.size.toLong()); out.write(bytes)
            }
        }
        return out.toByteArray()
    }
}
