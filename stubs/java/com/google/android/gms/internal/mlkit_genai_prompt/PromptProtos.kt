// Stand-in (stubs/): the request and result messages of the prompt SDK that the tree lacks (prompt
// parts, tools, schemas, function calls, generation requests and results); written from their
// callers in this package, each holding what its callers put in and read back.
package com.google.android.gms.internal.mlkit_genai_prompt

import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.schema.response.ResponseSchema
import kotlin.reflect.KClass

/** A function argument value: kind 1 string, 2 boolean, 3 int, 4 double, 5 list, 6 long, 7 map. */
class zzkf private constructor(private val kind: Int, private val value: Any) {
    fun zzb(): Int = kind
    fun zzh(): String = value as String
    fun zza(): Boolean = value as Boolean
    fun zzd(): Int = value as Int
    fun zzc(): Double = value as Double
    @Suppress("UNCHECKED_CAST") fun zze(): List<zzkf> = value as List<zzkf>
    fun zzf(): Long = value as Long
    @Suppress("UNCHECKED_CAST") fun zzg(): Map<String, zzkf> = value as Map<String, zzkf>

    companion object {
        @JvmStatic fun zzi(value: String) = zzkf(1, value)
        @JvmStatic fun zzj(value: Boolean) = zzkf(2, value)
        @JvmStatic fun zzk(value: Int) = zzkf(3, value)
        @JvmStatic fun zzl(value: Double) = zzkf(4, value)
        @JvmStatic fun zzm(values: List<zzkf>) = zzkf(5, values)
        @JvmStatic fun zzn(value: Long) = zzkf(6, value)
        @JvmStatic fun zzo(values: Map<String, zzkf>) = zzkf(7, values)
    }
}

/** One part of a prompt, with the role that says it (0 user, 1 model, 2 system); kind 0 text,
 *  1 image, 2 function call, 3 function response, 8 tools. */
class zzip private constructor(private val role: Int, private val kind: Int, private val value: Any) {
    fun zza(): Int = role
    fun zzk(): Int = kind
    fun zzb(): String? = value as? String
    fun zzj(): zzko? = value as? zzko

    companion object {
        @JvmStatic fun zzm(role: Int, text: String) = zzip(role, 0, text)
        @JvmStatic fun zzl(role: Int, image: Bitmap) = zzip(role, 1, image)
        @JvmStatic fun zzn(role: Int, call: zzkh) = zzip(role, 2, call)
        @JvmStatic fun zzo(role: Int, response: zzkl) = zzip(role, 3, response)
        @JvmStatic fun zzp(role: Int, tools: zzko) = zzip(role, 8, tools)
    }
}

/** The tools offered with a prompt. */
class zzko private constructor(private val tools: List<zzkj>) {
    fun zza(): List<zzkj> = tools

    companion object {
        @JvmStatic fun zzb(tools: List<zzkj>) = zzko(tools)
    }
}

/** A tool: name, description, parameter and result schemas. */
class zzkj private constructor(
    private val name: String,
    private val description: String?,
    private val parameters: zzkn?,
    private val response: zzkn?,
) {
    fun zza(): String = name
    fun zzb(): String? = description
    fun zzc(): zzkn? = parameters
    fun zzd(): zzkn? = response

    class Builder internal constructor() {
        private var name = ""
        private var description: String? = null
        private var parameters: zzkn? = null
        private var response: zzkn? = null

        fun zza(value: String) { name = value }
        fun zzb(value: String?) { description = value }
        fun zzc(value: zzkn) { parameters = value }
        fun zzd(value: zzkn) { response = value }
        fun zze(): zzkj = zzkj(name, description, parameters, response)
    }

    companion object {
        @JvmStatic fun zze() = Builder()
    }
}

/** A function call: name, id and arguments. */
class zzkh private constructor(private val name: String, private val id: String?, private val args: Map<String, zzkf>) {
    fun zza(): String = name
    fun zzb(): String? = id
    fun zzc(): Map<String, zzkf> = args

    class Builder internal constructor() {
        private var name = ""
        private var id: String? = null
        private var args: Map<String, zzkf> = emptyMap()

        fun zza(value: String) { name = value }
        fun zzb(value: String?) { id = value }
        fun zzc(value: Map<String, zzkf>) { args = value }
        fun zze(): zzkh = zzkh(name, id, args)
    }

    companion object {
        @JvmStatic fun zze() = Builder()
    }
}

/** A function response: name, id and the values it returned. */
class zzkl private constructor(val name: String, val id: String?, val response: Map<String, zzkf>) {
    class Builder internal constructor() {
        private var name = ""
        private var id: String? = null
        private var response: Map<String, zzkf> = emptyMap()

        fun zza(value: String) { name = value }
        fun zzb(value: String?) { id = value }
        fun zzc(value: Map<String, zzkf>) { response = value }
        fun zzd(): zzkl = zzkl(name, id, response)
    }

    companion object {
        @JvmStatic fun zzd() = Builder()
    }
}

/** A schema in the form the model reads (Schema is its other name). */
class zzkn private constructor(b: Builder) {
    private val type = b.type
    private val description = b.description
    private val format = b.format
    private val title = b.title
    private val nullable = b.nullable
    private val enum = b.enum
    private val items = b.items
    private val minItems = b.minItems
    private val maxItems = b.maxItems
    private val minimum = b.minimum
    private val maximum = b.maximum
    private val minProperties = b.minProperties
    private val maxProperties = b.maxProperties
    private val minLength = b.minLength
    private val maxLength = b.maxLength
    private val pattern = b.pattern
    private val required = b.required
    private val properties = b.properties
    private val anyOf = b.anyOf

    fun zza(): Int = type
    fun zzc(): String? = description
    fun zzb(): String? = format
    fun zzs(): String? = title
    fun zzg(): Boolean? = nullable
    fun zzf(): List<String>? = enum
    fun zzh(): zzkn? = items
    fun zzj(): Long? = minItems
    fun zzi(): Long? = maxItems
    fun zzk(): Double? = minimum
    fun zzl(): Double? = maximum
    fun zzq(): Long? = minProperties
    fun zzr(): Long? = maxProperties
    fun zzm(): Long? = minLength
    fun zzn(): Long? = maxLength
    fun zzo(): String? = pattern
    fun zze(): List<String>? = required
    fun zzd(): Map<String, zzkn>? = properties
    fun zzp(): List<zzkn>? = anyOf

    class Builder internal constructor() {
        var type: Int = 0
        var description: String? = null
        var format: String? = null
        var title: String? = null
        var nullable: Boolean? = null
        var enum: List<String>? = null
        var items: zzkn? = null
        var minItems: Long? = null
        var maxItems: Long? = null
        var minimum: Double? = null
        var maximum: Double? = null
        var minProperties: Long? = null
        var maxProperties: Long? = null
        var minLength: Long? = null
        var maxLength: Long? = null
        var pattern: String? = null
        var required: List<String>? = null
        var properties: Map<String, zzkn>? = null
        var anyOf: List<zzkn>? = null

        fun build(): zzkn = zzkn(this)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

typealias Schema = zzkn

/** Turns a function schema into the model's form. */
object zzabj {
    @JvmStatic fun zza(schema: com.google.mlkit.genai.schema.tools.FunctionSchema): zzkn = schema.toProto()
}

/** The schema an answer must follow, written into the prompt as JSON. */
class zziz internal constructor(private val json: String) {
    fun zzv(): CharSequence = json
}

/** Builds the answer schema from a Kotlin class: its properties, each a string field. */
class zzacc private constructor() {
    class Builder internal constructor(private val type: KClass<*>) {
        fun zzn(): zziz {
            val fields = type.java.declaredFields.filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) }
            val props = fields.joinToString(",") { "\"${it.name}\":{\"type\":\"string\"}" }
            return zziz("{\"type\":\"object\",\"properties\":{$props}}")
        }
    }

    fun zza(type: KClass<*>) = Builder(type)

    companion object {
        @JvmField val zza = zzacc()
    }
}

/** Writes a response schema into the model's form. */
object zzago {
    @JvmStatic fun zza(schema: ResponseSchema): zziz = zziz(schema.toString())
}

/** The streaming and cache options of one inference (StreamingConfig is its other name). */
class zzis private constructor(b: Builder) {
    val promptPrefix: List<zzip> = b.prefix
    val fileDescriptorToRead: ParcelFileDescriptor? = b.read
    val mode: Int = b.mode
    val fileDescriptorToWrite: ParcelFileDescriptor? = b.write
    val onCacheWritten: ((Throwable?) -> Unit)? = b.done
    val sessionId: String? = b.session
    val sessionText: String? = promptPrefix.mapNotNull { it.zzb() }.joinToString("\n").ifEmpty { null }

    class Builder internal constructor() {
        internal var prefix: List<zzip> = emptyList()
        internal var read: ParcelFileDescriptor? = null
        internal var mode = 0
        internal var write: ParcelFileDescriptor? = null
        internal var done: ((Throwable?) -> Unit)? = null
        internal var session: String? = null

        fun zza(value: List<zzip>) { prefix = value }
        fun zzb(value: ParcelFileDescriptor?) { read = value }
        fun zzc(value: Int) { mode = value }
        fun zzd(value: ParcelFileDescriptor?) { write = value }
        fun zze(value: (Throwable?) -> Unit) { done = value }
        fun zzf(value: String?) { session = value }
        fun zzg(): zzis = zzis(this)
        fun build(): zzis = zzis(this)
    }

    companion object {
        @JvmStatic fun zzg() = Builder()
    }
}

typealias StreamingConfig = zzis

/** Picks the cache mode of an inference from its options (see CacheModeResolver). */
object zzach {
    @JvmStatic fun zza(options: zzis?): zzaci = CacheModeResolver.resolveCacheMode(options)
}

typealias zzaci = CacheMode

fun zzaci.zza(request: com.google.mlkit.genai.prompt.GenerateContentRequest, tools: List<*>) = isCacheEnabled(request, tools)
fun zzaci.zzb(request: com.google.mlkit.genai.prompt.GenerateContentRequest, tools: List<*>) = isCacheEligible(request, tools)
fun zzaci.zzc(request: com.google.mlkit.genai.prompt.GenerateContentRequest) = getCachePrefixText(request)

/** Reads function calls out of streamed text. */
class zzacj

/** The streaming callback of an inference, with whether tools were offered. */
class zzack(val callback: StreamingCallback, val hasTools: Boolean, val parser: zzacj)

/** A generation request: parts and sampling settings. */
class zziw private constructor(val settings: Map<String, Any?>) {
    class Builder internal constructor() {
        private val s = LinkedHashMap<String, Any?>()

        fun zza(parts: List<zzip>) { s["parts"] = parts }
        fun zzb(temperature: Float?) { s["temperature"] = temperature }
        fun zzc(topK: Int?) { s["topK"] = topK }
        fun zzd(topP: Float?) { s["topP"] = topP }
        fun zze(stops: List<String>) { s["stops"] = stops }
        fun zzf(value: Int) { s["f"] = value }
        fun zzg(maxOutputTokens: Int?) { s["maxOutputTokens"] = maxOutputTokens }
        fun zzk(value: Int) { s["k"] = value }
        fun zzl(value: Int) { s["l"] = value }
        fun zzh(candidateCount: Int) { s["candidateCount"] = candidateCount }
        fun zzn(seed: Int?) { s["seed"] = seed }
        fun zzs(thinking: Boolean) { s["thinking"] = thinking }
        fun zzr(schema: zziz?) { s["schema"] = schema }
        fun zzi(callback: zzack?) { s["callback"] = callback }
        fun zzq(options: zzis?) { s["options"] = options }
        fun zzu(): zziw = zziw(s.toMap())
    }

    companion object {
        @JvmStatic fun zzy() = Builder()
    }
}

/** The result of an inference: candidates, token counts, remote candidates. */
class zzja(
    private val candidates: List<Candidate>,
    private val tokens: Tokens?,
    private val remote: List<Candidate>?,
) {
    class Candidate(private val text: String, private val calls: List<zzkh>, private val finish: Int) {
        fun zza(): String = text
        fun zze(): List<zzkh> = calls
        fun zzc(): Int = finish
    }

    class Tokens(private val prompt: Int, private val candidates: Int) {
        fun zza(): Int = prompt
        fun zzb(): Int = candidates
    }

    fun zza(): List<Candidate> = candidates
    fun zzb(): Tokens? = tokens
    fun zzd(): List<Candidate>? = remote
}

/** Token counts of a prompt. */
class zzev(private val total: Int) {
    fun zza(): Int = total
}

/** Orders tools by name. */
class zzacr : Comparator<zzkj> {
    override fun compare(a: zzkj, b: zzkj) = a.zza().compareTo(b.zza())
}

/** Orders tools by name (for cache keys). */
class zzaex : Comparator<zzkj> {
    override fun compare(a: zzkj, b: zzkj) = a.zza().compareTo(b.zza())
}

/** Orders candidates: finished ones first. */
class zzacu : Comparator<zzja.Candidate> {
    override fun compare(a: zzja.Candidate, b: zzja.Candidate) = a.zzc().compareTo(b.zzc())
}

/** Orders schema properties by name. */
class zzaev : Comparator<Map.Entry<String, zzkn>> {
    override fun compare(a: Map.Entry<String, zzkn>, b: Map.Entry<String, zzkn>) = a.key.compareTo(b.key)
}

/** Orders map entries by their key's text. */
class zzaew : Comparator<Map.Entry<*, *>> {
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>) = a.key.toString().compareTo(b.key.toString())
}
