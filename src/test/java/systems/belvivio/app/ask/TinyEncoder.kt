package systems.belvivio.app.ask

import android.content.Context
import android.content.res.ApkAssets
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The encoder's model and vocabulary are not shipped: tests install a tiny pair made here. The
 *  model's output is the token ids times the mask, as floats; the vocabulary is [VOCAB]. */
object TinyEncoder {
    val VOCAB = listOf("<pad>\t0", "<s>\t0", "</s>\t0", "<unk>\t0", "▁query\t-1", ":\t-2", "▁passage\t-1",
        "▁bonjour\t-1", "▁le\t-1", "▁monde\t-1", "▁budget\t-1", "▁vote\t-1").joinToString("\n")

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

    /** ONNX model: hidden = Cast(input_ids) * Cast(attention_mask), shape [1, n], opset 13. */
    private fun model(): ByteArray {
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
