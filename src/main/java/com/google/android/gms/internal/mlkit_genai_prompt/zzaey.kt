/*
 * Builds deterministic cache keys for prompts and keeps a single shared zzaga manager. Prefix
 * messages, tool declarations, schemas, conversation contents, function arguments and bitmaps are
 * written into a canonical text form, and that text is hashed with SHA-256. Every string field is
 * length-prefixed by zzq, and unordered collections are sorted first, so equal inputs always give
 * the same key. zzj serialises coroutine work per key, using mutexes held in zzaga.zzv() and a
 * zzafa context element that lists the keys the current coroutine already holds. zzf appends the
 * model's reply to the conversation.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.graphics.Bitmap
import com.google.mlkit.common.sdkinternal.MlKitThreadPool
import com.google.mlkit.genai.common.FunctionArgValue
import com.google.mlkit.genai.prompt.Content
import com.google.mlkit.genai.prompt.FunctionCallPart
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.Part
import com.google.mlkit.genai.prompt.SystemInstruction
import com.google.mlkit.genai.prompt.TextPart
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class zzaey internal constructor() {
    /**
     * Returns the shared zzaga, creating it at most once through double-checked locking: a
     * lock-free read first, then a second read under this instance's monitor, so two first callers
     * racing here cannot both build a manager. The executor argument only matters on the call that
     * actually creates the manager.
     */
    fun zza(executorService: ExecutorService?): zzaga {
        val existing = zzaga.zzx()
        if (existing != null) {
            return existing
        }
        return synchronized(this) {
            val existingAgain = zzaga.zzx()
            if (existingAgain != null) {
                return@synchronized existingAgain
            }
            // A null executor falls back to a new MlKitThreadPool.
            val effectiveExecutor = executorService ?: MlKitThreadPool()
            val factory: zzaay = zzafh.zza
            // Both caches share the executor and the zzafh.zza factory. They differ only in their
            // name and final flag, which is false here and true for the session cache.
            val prefixCache = zzaav(effectiveExecutor, ".mlkit_prefix_cache", factory, false)
            val sessionCache = zzaav(effectiveExecutor, ".mlkit_session_cache", factory, true)
            val manager = zzaga(prefixCache, sessionCache)
            // The manager is published before it is returned, so later calls take the lock-free
            // path above.
            zzaga.zzy(manager)
            manager
        }
    }

    // Runs [block] under a per-key mutex; a coroutine that already holds the key runs it directly.
    internal suspend fun <T> zzj(key: String, block: suspend () -> T): T =
        if (key.isBlank()) {
            block()
        } else {
            val current = coroutineContext[zzafa]
            // kotlinx Mutex is not reentrant, so a nested call on a key this coroutine already
            // holds must skip locking; locking again would wait on itself forever.
            if (current != null && current.zza().contains(key)) {
                block()
            } else {
                val map = zzaga.zzv()
                // computeIfAbsent gives every caller of a key the same Mutex, and the shown code
                // never removes entries.
                val lock = map.computeIfAbsent(key) { Mutex() }!!
                lock.lock()
                try {
                    // The held set grows with nesting; holding {"a"} and locking "b" yields
                    // {"a","b"}, so a later zzj("a") inside block runs directly.
                    val combined = (current?.zza() ?: emptySet()) + key
                    withContext(zzafa(combined)) {
                        block()
                    }
                } finally {
                    lock.unlock()
                }
            }
        }

    /**
     * Derives the prefix cache key from prefix messages. Empty input gives "". A single message
     * with zza() and zzk() both 0 returns its own text unhashed, so ["hi"] gives "hi".
     */
    fun zzi(prefixMessages: List<zzip>): String {
        return when {
            prefixMessages.isEmpty() -> ""
            prefixMessages.size == 1 &&
                prefixMessages[0].zza() == 0 &&
                prefixMessages[0].zzk() == 0 -> {
                prefixMessages[0].zzb() ?: ""
            }
            else -> {
                val toolDeclarations = mutableListOf<zzkj>()
                val systemTexts = mutableListOf<String>()
                val textPrefixes = mutableListOf<String>()

                for (message in prefixMessages) {
                    when {
                        // Messages with zzk() 8 contribute tool declarations, zza() 2 gives system
                        // text, and zza() 0 gives text prefixes. Any other combination is ignored,
                        // and empty texts are dropped.
                        message.zzk() == 8 -> {
                            message.zzj()?.let { toolDeclarations.addAll(it.zza()) }
                        }
                        message.zza() == 2 && message.zzk() == 0 -> {
                            message.zzb()?.takeIf { it.isNotEmpty() }?.let { systemTexts.add(it) }
                        }
                        message.zza() == 0 && message.zzk() == 0 -> {
                            message.zzb()?.takeIf { it.isNotEmpty() }?.let { textPrefixes.add(it) }
                        }
                    }
                }

                // Texts are joined in input order, so two text messages "a" and "b" become the
                // prefix "a\nb" before hashing in zzh.
                val systemText = systemTexts.joinToString("\n")
                val textPrefix = textPrefixes.joinToString("\n")
                // If nothing usable remains, the key is "" as for empty input.
                if (toolDeclarations.isNotEmpty() || systemText.isNotEmpty() || textPrefix.isNotEmpty()) {
                    zzh(systemText, toolDeclarations, textPrefix)
                } else {
                    ""
                }
            }
        }
    }

    /**
     * Reports whether some coroutine currently holds the mutex for key. It is false for null or
     * blank keys and for keys never passed to zzj. The answer is only a snapshot and can change
     * right after it is read.
     */
    fun zzg(key: String?): Boolean {
        return if (key.isNullOrBlank()) {
            false
        } else {
            zzaga.zzv()[key]?.isLocked == true
        }
    }

    /**
     * Writes up to three labelled lines (sys=, tools=[...], text=), each string length-prefixed,
     * then hashes the text. The result is the version tag followed by 64 hex characters.
     */
    fun zzh(
        systemInstruction: String?,
        declarations: List<zzkj>,
        textPrefix: String,
    ): String {
        val sb = StringBuilder()
        if (systemInstruction != null && systemInstruction.isNotEmpty()) {
            sb.append("sys=")
            zzq(sb, systemInstruction)
            sb.append('\n')
        }
        if (declarations.isNotEmpty()) {
            // Tools are written in zzaex order rather than the caller's list order, so reordering
            // declarations does not change the key as long as zzaex orders them the same way.
            val sortedTools = declarations.sortedWith(zzaex())
            sb.append("tools=[")
            for ((index, decl) in sortedTools.withIndex()) {
                if (index > 0) {
                    sb.append(',')
                }
                sb.append("{name=")
                zzq(sb, decl.zza())
                val description = decl.zzb()
                if (description != null) {
                    sb.append(",desc=")
                    zzq(sb, description)
                }
                val parameters = decl.zzc()
                if (parameters != null) {
                    sb.append(",params=")
                    zzo(sb, parameters)
                }
                val response = decl.zzd()
                if (response != null) {
                    sb.append(",resp=")
                    zzo(sb, response)
                }
                sb.append('}')
            }
            sb.append("]\n")
        }
        if (textPrefix.isNotEmpty()) {
            sb.append("text=")
            zzq(sb, textPrefix)
            sb.append('\n')
        }
        return "mlkit_static_prefix_v1:" + zzs(sb.toString())
    }

    /**
     * Writes a schema recursively as {type=...}, adding each optional field only when it is
     * non-null, under a short fixed label. items, props and anyOf recurse into this method, so
     * nested schemas use the same format.
     */
    private fun zzo(sb: StringBuilder, schema: zzkn) {
        sb.append("{type=")
        sb.append(schema.zza())
        schema.zzc()?.let { description ->
            sb.append(",desc=")
            zzq(sb, description)
        }
        schema.zzb()?.let { format ->
            sb.append(",fmt=")
            zzq(sb, format)
        }
        schema.zzs()?.let { title ->
            sb.append(",title=")
            zzq(sb, title)
        }
        schema.zzg()?.let { nullable ->
            sb.append(",null=")
            sb.append(nullable)
        }
        // Enum values keep their given order, because order is meaningful here.
        schema.zzf()?.takeIf { it.isNotEmpty() }?.let { enumValues ->
            sb.append(",enum=[")
            for ((index, value) in enumValues.withIndex()) {
                if (index > 0) {
                    sb.append(',')
                }
                zzq(sb, value)
            }
            sb.append(']')
        }
        schema.zzh()?.let { items ->
            sb.append(",items=")
            zzo(sb, items)
        }
        schema.zzj()?.let { minItems ->
            sb.append(",minItems=")
            sb.append(minItems)
        }
        schema.zzi()?.let { maxItems ->
            sb.append(",maxItems=")
            sb.append(maxItems)
        }
        schema.zzk()?.let { minimum ->
            sb.append(",min=")
            sb.append(minimum)
        }
        schema.zzl()?.let { maximum ->
            sb.append(",max=")
            sb.append(maximum)
        }
        schema.zzq()?.let { minProperties ->
            sb.append(",minProps=")
            sb.append(minProperties)
        }
        schema.zzr()?.let { maxProperties ->
            sb.append(",maxProps=")
            sb.append(maxProperties)
        }
        schema.zzm()?.let { minLength ->
            sb.append(",minLen=")
            sb.append(minLength)
        }
        schema.zzn()?.let { maxLength ->
            sb.append(",maxLen=")
            sb.append(maxLength)
        }
        schema.zzo()?.let { pattern ->
            sb.append(",pat=")
            zzq(sb, pattern)
        }
        schema.zze()?.takeIf { it.isNotEmpty() }?.let { required ->
            sb.append(",req=[")
            // Required names are sorted, so ["b","a"] and ["a","b"] both give req=[1:a,1:b].
            for ((index, value) in required.sorted().withIndex()) {
                if (index > 0) {
                    sb.append(',')
                }
                zzq(sb, value)
            }
            sb.append(']')
        }
        schema.zzd()?.takeIf { it.isNotEmpty() }?.let { properties ->
            sb.append(",props={")
            // Properties are written in zzaev order, while anyOf children below keep their list
            // order.
            for ((index, entry) in properties.entries.sortedWith(zzaev()).withIndex()) {
                if (index > 0) {
                    sb.append(',')
                }
                zzq(sb, entry.key)
                sb.append(':')
                zzo(sb, entry.value)
            }
            sb.append('}')
        }
        schema.zzp()?.takeIf { it.isNotEmpty() }?.let { anyOf ->
            sb.append(",anyOf=[")
            for ((index, child) in anyOf.withIndex()) {
                if (index > 0) {
                    sb.append(',')
                }
                zzo(sb, child)
            }
            sb.append(']')
        }
        sb.append('}')
    }

    // Hashes the pixel data, cached per bitmap and generation id; falls back to the
    // generation id when the pixels can't be read.
    private fun zzr(bitmap: Bitmap): String {
        val width = bitmap.getWidth()
        val height = bitmap.getHeight()
        // Pixels cannot be read from empty, recycled or hardware bitmaps, so only the 4-byte
        // generation id is hashed in those cases.
        if (width <= 0 || height <= 0 || bitmap.isRecycled || bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            // zzu counts every hash actually computed on either path; cache hits below do not
            // increment it.
            zzaga.zzu().incrementAndGet()
            val digest = MessageDigest.getInstance("SHA-256")
            val generationBytes = ByteBuffer.allocate(4).putInt(bitmap.getGenerationId()).array()
            digest.update(generationBytes)
            return digest.digest().joinToString("") { byte ->
                java.lang.String.format("%02x", byte)
            }
        } else {
            val generationId = bitmap.getGenerationId()
            val cached = synchronized(zzaga.zzw()) {
                zzaga.zzw().get(bitmap)
            }
            // A cached hash is reused only while the generation id is unchanged, since modifying
            // the bitmap changes that id.
            if (cached != null && cached.zza() == generationId) {
                return cached.zzb()
            } else {
                zzaga.zzu().incrementAndGet()
                val digest = MessageDigest.getInstance("SHA-256")
                // Pixels are hashed one row at a time, so memory stays proportional to the width;
                // a row of width 100 uses a 400-byte buffer.
                val rowBuffer = IntArray(width)
                val byteBuffer = ByteBuffer.allocate(width * 4)
                val intBuffer = byteBuffer.asIntBuffer()
                for (y in 0 until height) {
                    bitmap.getPixels(rowBuffer, 0, width, 0, y, width, 1)
                    // The IntBuffer view shares the ByteBuffer's array, and clear resets its
                    // position so each row overwrites the previous one from the start. The
                    // big-endian default fixes the byte order.
                    intBuffer.clear()
                    intBuffer.put(rowBuffer)
                    digest.update(byteBuffer.array())
                }
                val digestHex = digest.digest().joinToString("") { byte ->
                    java.lang.String.format("%02x", byte)
                }
                // Hashing happens outside the lock, so two threads may both compute a hash for the
                // same bitmap; the later put simply replaces the earlier equal value.
                synchronized(zzaga.zzw()) {
                    zzaga.zzw().put(bitmap, zzaen(generationId, digestHex))
                }
                return digestHex
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256, formatting each byte as two lowercase hex digits (for
     * example -1 becomes "ff"), which gives 64 characters.
     */
    private fun zzs(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte ->
            java.lang.String.format("%02x", byte)
        }
    }

    // Writes the value as <length>:<value> so that concatenated fields stay unambiguous.
    private fun zzq(sb: StringBuilder, value: String) {
        // The length counts UTF-16 chars, so "ab" is written as "2:ab".
        sb.append(value.length)
        sb.append(':')
        sb.append(value)
    }

    /**
     * Writes one line per Content: the role, then the parts in order inside brackets. Images are
     * described by their size, byte count, config name and pixel hash from zzr.
     */
    private fun zzn(sb: StringBuilder, content: Content) {
        sb.append("role=")
        sb.append(content.role)
        sb.append('[')
        for ((index, part) in content.parts.withIndex()) {
            if (index > 0) {
                sb.append(',')
            }
            when (part) {
                is TextPart -> {
                    sb.append("text=")
                    zzq(sb, part.textString)
                }
                is SystemInstruction -> {
                    sb.append("sys=")
                    zzq(sb, part.textString)
                }
                is FunctionCallPart -> {
                    sb.append("call=")
                    zzq(sb, part.functionCall.name)
                    val id = part.functionCall.id
                    if (id != null) {
                        sb.append(",id=")
                        zzq(sb, id)
                    }
                    sb.append(",args=")
                    zzp(sb, part.functionCall.arguments)
                }
                is FunctionResponsePart -> {
                    sb.append("resp=")
                    zzq(sb, part.name)
                    val id = part.id
                    if (id != null) {
                        sb.append(",id=")
                        zzq(sb, id)
                    }
                    sb.append(",out=")
                    zzp(sb, part.response)
                }
                is ImagePart -> {
                    sb.append("img=")
                    sb.append(part.width)
                    sb.append('x')
                    sb.append(part.height)
                    sb.append(':')
                    sb.append(part.bitmap.byteCount)
                    sb.append(':')
                    // A bitmap with no config contributes an empty field between the colons.
                    sb.append(part.bitmap.config?.name ?: "")
                    sb.append(':')
                    sb.append(zzr(part.bitmap))
                }
            }
        }
        sb.append("]\n")
    }

    /**
     * Map entries are written in zzaew order, with keys converted via toString and length-prefixed
     * and values encoded by zzl, so insertion order does not affect the output.
     */
    private fun zzp(sb: StringBuilder, map: Map<*, *>) {
        sb.append('{')
        for ((index, entry) in map.entries.sortedWith(zzaew()).withIndex()) {
            if (index > 0) {
                sb.append(',')
            }
            zzq(sb, entry.key.toString())
            sb.append(':')
            zzl(sb, entry.value)
        }
        sb.append('}')
    }

    /**
     * Type tags keep values apart: "b:" for booleans, "i:" for integers widened to Long (Int 5 and
     * Long 5 both give "i:5"), and "d:" for floats widened to Double. Strings are length-prefixed
     * without a tag. FunctionArgValue wrappers are matched before plain Kotlin types.
     */
    private fun zzl(sb: StringBuilder, value: Any?) {
        when (value) {
            null -> sb.append("null")
            is FunctionArgValue.StringValue ->
                zzq(sb, value.value)
            is FunctionArgValue.BoolValue -> {
                sb.append("b:")
                sb.append(value.value)
            }
            is FunctionArgValue.IntValue -> {
                sb.append("i:")
                sb.append(value.value.toLong())
            }
            is FunctionArgValue.LongValue -> {
                sb.append("i:")
                sb.append(value.value)
            }
            is FunctionArgValue.DoubleValue -> {
                sb.append("d:")
                sb.append(value.value)
            }
            is FunctionArgValue.ListValue ->
                zzk(sb, value.values.iterator())
            is FunctionArgValue.MapValue ->
                zzp(sb, value.map)
            is Boolean -> {
                sb.append("b:")
                sb.append(value)
            }
            is Map<*, *> -> zzp(sb, value)
            is Iterable<*> -> zzk(sb, value.iterator())
            is Array<*> -> zzk(sb, value.iterator())
            is IntArray -> zzk(sb, value.iterator())
            is LongArray -> zzk(sb, value.iterator())
            is ShortArray -> zzk(sb, value.iterator())
            is ByteArray -> zzk(sb, value.iterator())
            is DoubleArray -> zzk(sb, value.iterator())
            is FloatArray -> zzk(sb, value.iterator())
            is BooleanArray -> zzk(sb, value.iterator())
            is CharArray -> zzk(sb, value.iterator())
            is Int, is Long, is Short, is Byte -> {
                sb.append("i:")
                sb.append((value as Number).toLong())
            }
            is Double -> {
                sb.append("d:")
                sb.append(value)
            }
            is Float -> {
                // Widening is exact, so 0.1f is written as d:0.10000000149011612, not d:0.1.
                sb.append("d:")
                sb.append(value.toDouble())
            }
            else -> zzq(sb, value.toString())
        }
    }

    /**
     * Appends the first candidate's text and function calls as a new Content with role 1. When
     * there is no candidate, or it carries neither text nor calls, the request list is returned as
     * is.
     */
    fun zzf(requestContents: List<Content>, response: GenerateContentResponse): List<Content> {
        val candidate = response.candidates.firstOrNull() ?: return requestContents
        val parts = mutableListOf<Part>()
        candidate.text.takeIf { it.isNotEmpty() }?.let { text ->
            parts.add(TextPart(text))
        }
        for (functionCall in candidate.functionCalls) {
            parts.add(FunctionCallPart(functionCall))
        }
        if (parts.isEmpty()) {
            return requestContents
        } else {
            val builder = Content.Builder()
            builder.setRole(1)
            for (part in parts) {
                builder.addPart(part)
            }
            val content = builder.build()
            // List plus builds a new list, so requestContents itself is never modified.
            return requestContents + content
        }
    }

    /**
     * Writes items comma-separated in brackets, so an empty iterator gives "[]". The separator is
     * driven by a manual counter because an Iterator has no index.
     */
    private fun zzk(sb: StringBuilder, items: Iterator<*>) {
        sb.append('[')
        var index = 0
        while (items.hasNext()) {
            if (index > 0) {
                sb.append(',')
            }
            zzl(sb, items.next())
            index++
        }
        sb.append(']')
    }
}
