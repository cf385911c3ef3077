/*
 * Holds the inputs of a prefix-cached request, namely prefix messages, cache read and write
 * descriptors, an optional session id and the prefix token count.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.os.ParcelFileDescriptor

data class PrefixParameters(
    val prefixMessages: List<zzip> = emptyList(),
    val fileDescriptorToWrite: ParcelFileDescriptor? = null,
    val fileDescriptorToRead: ParcelFileDescriptor? = null,
    val sessionId: String? = null,
    val prefixTokenCount: Int = 0,
) {
  /**
   * An empty prefix string yields no messages; otherwise the whole string becomes one message.
   */
  constructor(
      promptPrefix: String,
      fileDescriptorToWrite: ParcelFileDescriptor?,
      fileDescriptorToRead: ParcelFileDescriptor?,
      sessionId: String?,
      prefixTokenCount: Int,
  ) : this(
      prefixMessages = if (promptPrefix.isEmpty()) emptyList() else listOf(zzip.zzm(0, promptPrefix)),
      fileDescriptorToWrite = fileDescriptorToWrite,
      fileDescriptorToRead = fileDescriptorToRead,
      sessionId = sessionId,
      prefixTokenCount = prefixTokenCount
  )
}
