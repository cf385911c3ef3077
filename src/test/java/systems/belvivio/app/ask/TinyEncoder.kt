package systems.belvivio.app.ask

import android.content.Context
import android.content.res.ApkAssets
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The encoder's model and vocabulary are not shipped: tests install a tiny pair made here. The
 *  model counts words (a bag of words over [VOCAB], the ids in [WORDS]), so passages that share
 *  words with a question lie close to it. */
object TinyEncoder {
    val VOCAB = listOf("<pad>\t0", "<s>\t0", "</s>\t0", "<unk>\t0", "▁query\t-1", ":\t-2", "▁passage\t-1",
        "▁bonjour\t-1", "▁le\t-1", "▁monde\t-1", "▁budget\t-1", "▁vote\t-1", "▁roof\t-1", "▁repair\t-1").joinToString("\n")

    /** The ids the model counts: the words, not the special rows nor the "query:"/"passage:" marks. */
    val WORDS = 7 until 14

    private val SIZE = VOCAB.lines().size

    /** The model where AskEncoder keeps its copy, the vocabulary among the app's assets. */
    fun install(app: Context) {
        val models = File(app.noBackupFilesDir, "ask-model").apply { mkdirs() }
        File(models, "passage-encoder-e5s-lat30k-v1.onnx").writeBytes(model())
        val apk = File(app.cacheDir, "ask-assets.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/ask/e5-vocab.tsv")); zip.write(VOCAB.toByteArray()); zip.closeEntry()
        }
        app.assets.setApkAssets(app.assets.apkAssets + ApkAssets.loadFromPath(apk.path), true)
    }

    /** ONNX model, opset 13: hidden[w] = how often word w occurs among the unmasked input_ids
     *  (Gather from a table that is the identity on [WORDS] and zero elsewhere, then ReduceSum
     *  over the tokens); shape [1, SIZE]. */
    private fun model(): ByteArray {
        val table = ByteBuffer.allocate(4 * SIZE * SIZE).order(ByteOrder.LITTLE_ENDIAN)
        for (row in 0 until SIZE) for (col in 0 until SIZE) table.putFloat(if (row == col && row in WORDS) 1f else 0f)
        val axes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(1L)
        fun input(name: String) = msg(1 to name, 2 to msg(1 to msg(1 to 7L,
            2 to msg(1 to msg(1 to 1L), 1 to msg(2 to "n")))))
        val graph = msg(
            1 to msg(1 to "input_ids", 1 to "attention_mask", 2 to "kept", 4 to "Mul"),
            1 to msg(1 to "table", 1 to "kept", 2 to "rows", 4 to "Gather"),
            1 to msg(1 to "rows", 1 to "axes", 2 to "hidden", 4 to "ReduceSum", 5 to msg(1 to "keepdims", 20 to 2L, 3 to 0L)),
            2 to "tiny",
            5 to msg(1 to SIZE.toLong(), 1 to SIZE.toLong(), 2 to 1L, 8 to "table", 9 to table.array()),
            5 to msg(1 to 1L, 2 to 7L, 8 to "axes", 9 to axes.array()),
            11 to input("input_ids"), 11 to input("attention_mask"), 12 to msg(1 to "hidden", 2 to msg(1 to msg(1 to 1L))),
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
