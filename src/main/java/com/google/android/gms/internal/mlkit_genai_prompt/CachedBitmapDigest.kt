package com.google.android.gms.internal.mlkit_genai_prompt

/** Hex digest remembered together with the generation id it was computed for. */
internal data class CachedBitmapDigest(val generationId: Int, val digestHex: String)
