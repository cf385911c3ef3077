/*
 * The Ask index on the phone: one file per indexed recording under noBackupFilesDir/ask-index,
 * holding the recording's meta, its signature and mode, and its passages with their terms, their
 * quantized vectors and the vectors' scales. loaded joins every record into one in-memory view,
 * kept until a record changes or release drops it.
 */
package systems.belvivio.app.ask

import android.content.Context
import android.os.Build
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

/** The local passage index of Ask. */
object AskStore {

    /** Layout of a record file; a file of another layout is not read. */
    private const val FORMAT = 1

    /** True on API 26 and above, the floor Ask's model and encoder run on. */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= 26

    /** One indexed recording; all lists share the passages' order. */
    class Record(
        val id: String,
        val meta: Ask.Meta,
        val signature: String,
        val mode: String,
        val passages: List<Ask.Passage>,
        val terms: List<List<String>>,
        val blobs: List<ByteArray>,
        val norms: FloatArray,
    )

    /** Every record joined: passage i has terms[i], vectors[i] and scales[i]. */
    class Loaded(
        val passages: List<Ask.Passage>,
        val terms: List<List<String>>,
        val vectors: List<ByteArray>,
        val scales: FloatArray,
        val records: Map<String, Record>,
        val metas: Map<String, Ask.Meta>,
    ) {
        /** How many recordings the index holds. */
        val indexed: Int get() = records.size
    }

    @Volatile private var cache: Loaded? = null

    private fun dir(ctx: Context) = File(ctx.applicationContext.noBackupFilesDir, "ask-index")

    private fun file(ctx: Context, id: String) = File(dir(ctx), URLEncoder.encode(id, "UTF-8") + ".bin")

    private fun files(ctx: Context): List<File> =
        dir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".bin") }?.sortedBy { it.name } ?: emptyList()

    fun exists(ctx: Context): Boolean = files(ctx).isNotEmpty()

    fun ids(ctx: Context): List<String> =
        files(ctx).map { URLDecoder.decode(it.name.removeSuffix(".bin"), "UTF-8") }

    fun get(ctx: Context, id: String): Record? = read(file(ctx, id))

    /** The stored signature of each recording. */
    fun signatures(ctx: Context): Map<String, String> =
        files(ctx).mapNotNull { read(it) }.associate { it.id to it.signature }

    @Synchronized
    fun put(ctx: Context, record: Record) {
        val target = file(ctx, record.id)
        target.parentFile?.mkdirs()
        val tmp = File(target.path + ".tmp")
        DataOutputStream(tmp.outputStream().buffered()).use { write(it, record) }
        if (!tmp.renameTo(target)) {
            tmp.delete()
            error("Ask index: cannot store ${record.id}")
        }
        cache = null
    }

    @Synchronized
    fun forget(ctx: Context, id: String) {
        file(ctx, id).delete()
        cache = null
    }

    @Synchronized
    fun forgetAll(ctx: Context) {
        files(ctx).forEach { it.delete() }
        cache = null
    }

    /** The whole index, its folder included. */
    @Synchronized
    fun clear(ctx: Context) {
        dir(ctx).deleteRecursively()
        cache = null
    }

    /** Bytes the index takes on disk. */
    fun size(ctx: Context): Long = files(ctx).sumOf { it.length() }

    @Synchronized
    fun loaded(ctx: Context): Loaded {
        cache?.let { return it }
        val records = LinkedHashMap<String, Record>()
        for (f in files(ctx)) read(f)?.let { records[it.id] = it }
        val all = records.values
        val scales = ArrayList<Float>()
        all.forEach { r -> r.passages.indices.forEach { scales += r.norms.getOrElse(it) { 0f } } }
        return Loaded(
            passages = all.flatMap { it.passages },
            terms = all.flatMap { it.terms },
            vectors = all.flatMap { it.blobs },
            scales = scales.toFloatArray(),
            records = records,
            metas = records.mapValues { it.value.meta },
        ).also { cache = it }
    }

    /** Frees the in-memory view; the next loaded reads the files again. */
    fun release() {
        cache = null
    }

    private fun write(out: DataOutputStream, r: Record) {
        out.writeInt(FORMAT)
        out.writeUTF(r.id)
        out.writeUTF(r.signature)
        out.writeUTF(r.mode)
        out.writeUTF(r.meta.title)
        out.writeLong(r.meta.date ?: Long.MIN_VALUE)
        writeList(out, r.meta.participants)
        writeList(out, r.meta.themes)
        out.writeInt(r.passages.size)
        for ((i, p) in r.passages.withIndex()) {
            out.writeUTF(p.fiche)
            out.writeInt(p.turn)
            out.writeDouble(p.start ?: Double.NaN)
            writeText(out, p.text)
            writeList(out, r.terms.getOrElse(i) { emptyList() })
            val blob = r.blobs.getOrElse(i) { ByteArray(0) }
            out.writeInt(blob.size)
            out.write(blob)
            out.writeFloat(r.norms.getOrElse(i) { 0f })
        }
    }

    /** A record file, or null when it is missing, of another layout or damaged. */
    private fun read(f: File): Record? {
        if (!f.isFile) return null
        return runCatching {
            DataInputStream(f.inputStream().buffered()).use { input ->
                if (input.readInt() != FORMAT) return null
                val id = input.readUTF()
                val signature = input.readUTF()
                val mode = input.readUTF()
                val title = input.readUTF()
                val date = input.readLong().takeIf { it != Long.MIN_VALUE }
                val meta = Ask.Meta(title, date, readList(input), readList(input))
                val n = input.readInt()
                val passages = ArrayList<Ask.Passage>(n)
                val terms = ArrayList<List<String>>(n)
                val blobs = ArrayList<ByteArray>(n)
                val norms = FloatArray(n)
                for (i in 0 until n) {
                    val fiche = input.readUTF()
                    val turn = input.readInt()
                    val start = input.readDouble().takeUnless { it.isNaN() }
                    passages += Ask.Passage(fiche, turn, start, readText(input))
                    terms += readList(input)
                    blobs += ByteArray(input.readInt()).also { input.readFully(it) }
                    norms[i] = input.readFloat()
                }
                Record(id, meta, signature, mode, passages, terms, blobs, norms)
            }
        }.getOrNull()
    }

    /** Text may pass writeUTF's 64 KB limit, so it goes as a length and bytes. */
    private fun writeText(out: DataOutputStream, s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun readText(input: DataInputStream): String =
        String(ByteArray(input.readInt()).also { input.readFully(it) }, Charsets.UTF_8)

    private fun writeList(out: DataOutputStream, items: List<String>) {
        out.writeInt(items.size)
        items.forEach { writeText(out, it) }
    }

    private fun readList(input: DataInputStream): List<String> = List(input.readInt()) { readText(input) }
}
