/*
 * Converts between the public prompt API types and the zz-prefixed builder types in both
 * directions. zzg builds a zziw from a request: it sorts tools with zzb, picks a schema with zzc
 * or zzago, and collects parts through zzi and zzj, which use zze, zzm and zzp. zzh builds the
 * prefix parts for caching, after zzd checks that the prefix covers every static component. zzf
 * turns a zzja result back into a GenerateContentResponse, using zzo, zzn and zzk. The object
 * holds no state, so the calls may come in any order.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.genai.common.FunctionArgValue
import com.google.mlkit.genai.common.FunctionCall
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.Candidate
import com.google.mlkit.genai.prompt.Content
import com.google.mlkit.genai.prompt.CountTokensResponse
import com.google.mlkit.genai.prompt.FunctionCallPart
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.PromptPrefix
import com.google.mlkit.genai.prompt.SystemInstruction
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.UsageMetadata
import kotlin.math.min
import kotlin.reflect.KClass

object zzacv {

  /**
   * Maps each dynamic tool to a zzkj, converting parameters and response schema only when they are
   * non-null. A null tool list gives an empty list. zzg and zzh both call this, so they see the
   * same zzacr sort order.
   */
  @JvmStatic
  fun zzb(request: GenerateContentRequest): List<zzkj> {
    val dynamicToolsProto =
      request.dynamicTools?.map { tool ->
        val builder = zzkj.zze()
        builder.zza(tool.name)
        builder.zzb(tool.description)
        tool.parameters?.let { builder.zzc(zzabj.zza(it)) }
        tool.responseSchema?.let { builder.zzd(zzabj.zza(it)) }
        builder.zze()
      } ?: emptyList()
    return dynamicToolsProto.sortedWith(zzacr())
  }

  /**
   * Derives the response schema from the output class through zzacc.zza, taking the result of
   * zzn().
   */
  @JvmStatic
  fun zzc(
    outputClass: KClass<*>
  ): zziz {
    val s = zzacc.zza.zza(outputClass).zzn()
    return s
  }

  /**
   * Returns promptText unchanged when the schema's zzv() text is empty. Otherwise it appends the
   * safety line, the JSON instruction and the schema text. For example, "Hi" with schema text S
   * gives "Hi\nContext:\nDo NOT generate unsafe content.\n…:\nS\n". The size passed to buildString
   * is only an initial capacity.
   */
  @JvmStatic
  fun zze(promptText: String, llmResponseSchema: zziz): String {
    val text = llmResponseSchema.zzv().toString()
    if (text.isEmpty()) return promptText
    return buildString(promptText.length + text.length + 147) {
      append(promptText)
      append("\nContext:\n")
      append("Do NOT generate unsafe content.\n")
      append(
        "If contents are safe, you MUST output ONLY in the following JSON " +
          "schema without any spaces or newlines:\n"
      )
      append(text)
      append("\n")
    }
  }

  /**
   * Sorts candidates with zzacu, then keeps only the first of any candidates with the same text
   * and function calls, so the sort decides which one survives. Local and remote candidates both
   * have their roles passed through zzk.
   */
  @JvmStatic
  fun zzf(
    llmResult: zzja,
    inputTokenCount: Int,
  ): GenerateContentResponse {
    val sortedCandidates = llmResult.zza().sortedWith(zzacu())
    val distinctProtoCandidates =
      sortedCandidates.distinctBy { Pair(it.zza(), it.zze()) }
    val candidates =
      distinctProtoCandidates.map {
          val functionCalls = it.zze().map { fc -> zzo(fc) }
          // Empty text becomes null only when the candidate carries function calls; a candidate
          // with neither keeps "".
          val text = it.zza().takeIf { t -> t.isNotEmpty() || functionCalls.isEmpty() }
          Candidate.zzb(text, functionCalls, zzk(it.zzc()))
        }
    val remoteCandidates =
      llmResult.zzd()?.map { Candidate.zza(it.zza(), zzk(it.zzc())) } ?: emptyList()
    val usage =
      llmResult.zzb()?.let { tokens ->
        if (tokens.zza() > 0 && inputTokenCount >= 0) {
          // Usage is reported only when zza() is positive and the input count is non-negative. For
          // example, input 10, zza 5 and zzb -1 give prompt 15, candidates 0 and total 15.
          val promptTokenCount = inputTokenCount + tokens.zza()
          val candidatesTokenCount = tokens.zzb().coerceAtLeast(0)
          UsageMetadata.zza.create(
            promptTokenCount,
            candidatesTokenCount,
            promptTokenCount + candidatesTokenCount,
          )
        } else {
          null
        }
      }

    return GenerateContentResponse.create(
      candidates,
      remoteCandidates,
      usage,
    )
  }

  /**
   * The schema from requestWrapper.zzb() takes precedence over the request's own zza() schema. The
   * fixed numeric settings and the empty list are passed to the builder unchanged.
   */
  @JvmStatic
  fun zzg(
    requestWrapper: RequestWrapper,
    callback: StreamingCallback?,
    cacheOptions: zzis?,
  ): zziw {
    val request = requestWrapper.generateContentRequest
    val tools = zzb(request)
    val llmResponseSchema =
      requestWrapper.outputClass?.let { zzc(it) }
        ?: requestWrapper.generateContentRequest.zza()?.let {
          zzago.zza(it)
        }
    // The schema goes into the prompt text only when zze() is true; zzr below receives it either
    // way.
    val schemaForInference = if (requestWrapper.shouldIncludeSchema()) llmResponseSchema else null

    val parts = zzi(request, tools, schemaForInference, cacheOptions)
    // The callback wrapper is told whether tools exist, and it is null when no callback is given.
    val streamCallbackDesc =
      callback?.let {
        zzack(
          it,
          tools.isNotEmpty(),
          zzacj(),
        )
      }
    val builder = zziw.zzy()
    builder.zza(parts)
    builder.zzb(request.temperature)
    builder.zzc(request.topK)
    builder.zzd(request.topP)
    builder.zze(emptyList())
    builder.zzf(1)
    builder.zzg(request.maxOutputTokens)
    builder.zzk(2)
    builder.zzl(2)
    builder.zzh(request.candidateCount)
    builder.zzn(request.seed)
    builder.zzs(request.enableThinking)
    builder.zzr(llmResponseSchema)
    builder.zzi(streamCallbackDesc)
    builder.zzq(cacheOptions)
    return builder.zzu()
  }

  /**
   * Returns no parts when there is no prefix, when thinking is enabled, or when zzd rejects the
   * configuration. The parts come in this order: tools, then the system instruction, then the
   * prefix text.
   */
  @JvmStatic
  fun zzh(
    request: GenerateContentRequest
  ): List<zzip> {
    val prefix =
      request.promptPrefix
        ?: return emptyList()

    if (request.enableThinking) {
      Log.w("GenerativeModelUtils", "Prefix caching skipped: Thinking mode is not supported with prefix caching.")
      return emptyList()
    }

    val tools = zzb(request)
    val systemInstructionText = request.systemInstruction?.textString
    if (!zzd(
        prefix,
        tools.isNotEmpty(),
        !systemInstructionText.isNullOrEmpty(),
      )
    ) {
      Log.w("GenerativeModelUtils", "Prefix caching skipped: PromptPrefix must configure all present static components (cacheTools and/or cacheSystemInstruction) for a contiguous prefix starting from token 0.")
      return emptyList()
    }

    val parts = mutableListOf<zzip>()

    // Tool and system-instruction parts use role 2, the same as zzi emits, so the cached prefix
    // matches the start of the inference parts.
    if (prefix.shouldCacheTools() && tools.isNotEmpty()) {
      parts.add(zzip.zzp(2, zzko.zzb(tools)))
    }

    if (prefix.shouldCacheSystemInstruction()) {
      val sysText = request.systemInstruction?.getTextString() ?: ""
      if (sysText.isNotEmpty()) parts.add(zzip.zzm(2, sysText))
    }

    // An empty prefix text adds nothing, so a prefix that only caches tools or the system
    // instruction still yields parts.
    if (prefix.textString.isNotEmpty()) parts.add(zzip.zzm(0, prefix.textString))
    return parts
  }

  /**
   * Tool and system-instruction parts are left out whenever the cache mode's zza or zzb returns
   * true for them.
   */
  private fun zzi(
    request: GenerateContentRequest,
    tools: List<zzkj>,
    schemaForInference: zziz?,
    cacheOptions: zzis?,
  ): List<zzip> {
    val parts = mutableListOf<zzip>()
    val systemInstructionText = request.systemInstruction?.getTextString()

    val cacheMode = zzach.zza(cacheOptions)

    if (tools.isNotEmpty() && !cacheMode.zza(request, tools)) {
      parts.add(zzip.zzp(2, zzko.zzb(tools)))
    }

    val effectiveSysText = systemInstructionText ?: ""
    if (effectiveSysText.isNotEmpty() && !cacheMode.zzb(request, tools)) {
      parts.add(zzip.zzm(2, effectiveSysText))
    }

    // In a multi-turn session only the contents after the last role-1 turn are sent.
    val contentsToInclude = if (cacheMode == zzaci.MULTITURN_SESSION) {
      val contents = request.contents
      val lastModelIdx = contents.indexOfLast { it.role == 1 }
      // With roles [0, 1, 0], only index 2 is sent. If no role-1 turn exists, or the last content
      // itself has role 1, every content is sent.
      if (lastModelIdx >= 0 && lastModelIdx < contents.lastIndex) {
        contents.subList(lastModelIdx + 1, contents.size)
      } else {
        contents
      }
    } else {
      request.contents
    }

    // Whatever text the cache mode returns here is placed before the first text part by zzj.
    val multiTurnPrefixText = cacheMode.zzc(request)

    val response = zzj(contentsToInclude, multiTurnPrefixText, schemaForInference)
    parts += response
    return parts
  }

  /**
   * Produces one part per content part, in order, keeping each content's role.
   */
  private fun zzj(
    contents: List<Content>,
    multiTurnPrefixText: String,
    schemaForInference: zziz?,
  ): List<zzip> {
    val parts = ArrayList<zzip>()
    val lastTextPart =
      contents
        .asSequence()
        .flatMap { it.parts }
        .filterIsInstance<TextPart>()
        .lastOrNull()
    // The prefix goes before the first text part, the schema after the last one.
    var seenFirstTextPart = false

    // With no text parts to attach to, the prefix becomes its own leading role-0 part.
    if (lastTextPart == null && multiTurnPrefixText.isNotEmpty()) {
      parts += zzip.zzm(0, multiTurnPrefixText)
    }

    for (content in contents) {
      for (part in content.parts) {
        // The flag's value from before this part is kept, so only the first TextPart receives the
        // prefix.
        val currentSeenTextPart = seenFirstTextPart
        seenFirstTextPart = seenFirstTextPart || part is TextPart
        val currentPrefix =
          if (part is TextPart && !currentSeenTextPart) multiTurnPrefixText else ""
        // Identity comparison means only that exact last part gets the schema, even if an earlier
        // part has equal text.
        val currentSchema = if (part === lastTextPart) schemaForInference else null
        val zzipPart =
          when (part) {
            is TextPart -> {
              val text =
                if (currentPrefix.isNotEmpty()) {
                  currentPrefix + part.textString
                } else {
                  part.textString
                }
              val finalPromptText =
                if (currentSchema != null) zze(text, currentSchema) else text
              zzip.zzm(content.role, finalPromptText)
            }

            is ImagePart -> {
              val bitmap = part.bitmap
              val w = bitmap.width
              val h = bitmap.height
              val minDim = min(w, h)
              // Caps the shorter side at 768 and keeps the aspect ratio. For example, 2000×1000
              // gives a scale of 0.768 and an output of 1536×768. Images whose shorter side is 768
              // or less pass through as they are.
              val scaledBitmap =
                if (minDim > 768) {
                  val scale = 768.0f / minDim
                  Bitmap.createScaledBitmap(bitmap, (w * scale).toInt(), (h * scale).toInt(), false)
                } else {
                  bitmap
                }
              zzip.zzl(content.role, scaledBitmap)
            }

            is FunctionCallPart -> {
              zzip.zzn(content.role, zzm(part.functionCall))
            }

            is FunctionResponsePart ->
              zzip.zzo(content.role, zzp(part))

            // SystemInstruction parts add nothing here
            is SystemInstruction -> null
          }
        // Parts mapped to null, which are the SystemInstruction parts, add nothing.
        if (zzipPart != null) parts += zzipPart
      }
    }

    // With no text part at all, the schema is sent alone as a role-0 part built from an empty
    // prompt.
    if (!seenFirstTextPart && schemaForInference != null) {
      parts += zzip.zzm(0, zze("", schemaForInference))
    }

    return parts
  }

  /**
   * Converts recursively, so nested lists and maps become nested zzkf values.
   */
  private fun zzl(value: FunctionArgValue): zzkf =
    when (value) {
      is FunctionArgValue.StringValue -> zzkf.zzi(value.value)
      is FunctionArgValue.BoolValue -> zzkf.zzj(value.value)
      is FunctionArgValue.IntValue -> zzkf.zzk(value.value)
      is FunctionArgValue.DoubleValue -> zzkf.zzl(value.value)
      is FunctionArgValue.ListValue ->
        zzkf.zzm(value.values.map { zzl(it) })
      is FunctionArgValue.MapValue ->
        zzkf.zzo(value.map.mapValues { zzl(it.value) })
      is FunctionArgValue.LongValue -> zzkf.zzn(value.value)
    }

  /**
   * Copies name, id and converted arguments onto a zzkh builder.
   */
  private fun zzm(call: FunctionCall): zzkh {
    val arguments = call.arguments.mapValues { zzl(it.value) }
    val builder = zzkh.zze()
    builder.zza(call.name)
    builder.zzb(call.id)
    builder.zzc(arguments)
    return builder.zze()
  }

  /**
   * Chooses the FunctionArgValue type from the tag that zzb() returns. Any tag other than 1–6 is
   * read as a map.
   */
  private fun zzn(protoValue: zzkf): FunctionArgValue =
    when (protoValue.zzb()) {
      1 -> FunctionArgValue.StringValue(protoValue.zzh())
      2 -> FunctionArgValue.BoolValue(protoValue.zza())
      3 -> FunctionArgValue.IntValue(protoValue.zzd())
      4 -> FunctionArgValue.DoubleValue(protoValue.zzc())
      5 -> FunctionArgValue.ListValue(protoValue.zze().map { zzn(it) })
      6 -> FunctionArgValue.LongValue(protoValue.zzf())
      // Default to MapValue for MAP and fallback/unknown
      else -> FunctionArgValue.MapValue(protoValue.zzg().mapValues { zzn(it.value) })
    }

  /**
   * Builds a FunctionCall from zza() as name, zzc() as converted arguments and zzb() as id.
   */
  private fun zzo(protoCall: zzkh): FunctionCall =
    FunctionCall(
      protoCall.zza(),
      protoCall.zzc().mapValues { zzn(it.value) },
      protoCall.zzb(),
    )

  /**
   * Copies name, id and converted response values onto a zzkl builder.
   */
  private fun zzp(part: FunctionResponsePart): zzkl {
    val response = part.response.mapValues { zzq(it.value) }
    val builder = zzkl.zzd()
    builder.zza(part.name)
    builder.zzb(part.id)
    builder.zzc(response)
    return builder.zzd()
  }

  /**
   * Byte and Short widen to Int, Float widens to Double, and a CharArray becomes one string.
   * Arrays and collections recurse into lists, and map keys are stringified. Any other value uses
   * toString(), and null becomes "". For example, mapOf(1 to 2f) gives a map from "1" to the
   * double 2.0.
   */
  private fun zzq(value: Any?): zzkf =
    when (value) {
      is FunctionArgValue -> zzl(value)
      is String -> zzkf.zzi(value)
      is Boolean -> zzkf.zzj(value)
      is Int -> zzkf.zzk(value)
      is Byte -> zzkf.zzk(value.toInt())
      is Short -> zzkf.zzk(value.toInt())
      is Long -> zzkf.zzn(value)
      is Double -> zzkf.zzl(value)
      is Float -> zzkf.zzl(value.toDouble())
      is BooleanArray -> zzkf.zzm(value.map { zzkf.zzj(it) })
      is ShortArray -> zzkf.zzm(value.map { zzkf.zzk(it.toInt()) })
      is IntArray -> zzkf.zzm(value.map { zzkf.zzk(it) })
      is LongArray -> zzkf.zzm(value.map { zzkf.zzn(it) })
      is FloatArray -> zzkf.zzm(value.map { zzkf.zzl(it.toDouble()) })
      is DoubleArray -> zzkf.zzm(value.map { zzkf.zzl(it) })
      is CharArray -> zzkf.zzi(String(value))
      is Array<*> -> zzkf.zzm(value.map { zzq(it) })
      is Collection<*> -> zzkf.zzm(value.map { zzq(it) })
      is Map<*, *> -> zzkf.zzo(value.entries.associate { it.key.toString() to zzq(it.value) })
      else -> zzkf.zzi(value?.toString() ?: "")
    }

  /**
   * Wraps the token count from tokenInfo.zza().
   */
  fun zza(
    tokenInfo: zzev
  ): CountTokensResponse =
    CountTokensResponse(tokenInfo.zza())

  /**
   * Fails when tools exist but are not cached; otherwise passes if there is no system instruction
   * or it is cached. For example, cached tools with an uncached system instruction give false,
   * while no tools and no system instruction give true.
   */
  @JvmStatic
  fun zzd(
    promptPrefix: PromptPrefix,
    hasDynamicTools: Boolean,
    hasSystemInstruction: Boolean,
  ): Boolean =
    if (hasDynamicTools && !promptPrefix.shouldCacheTools()) false
    else !hasSystemInstruction || promptPrefix.shouldCacheSystemInstruction()

  // Roles 0 and 1 pass through; any other value becomes -100.
  private fun zzk(i: Int): Int {
    // zzf applies this to every local and remote candidate's zzc() value.
    return when (i) {
      0 -> 0
      1 -> 1
      else -> -100
    }
  }
}
