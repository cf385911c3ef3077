package com.google.android.gms.internal.mlkit_genai_prompt

import java.util.Locale

/** Formats a byte as two lowercase hex digits. */
internal val byteHexFormatter3: (Byte) -> CharSequence = { byte -> "%02x".format(Locale.US, byte) }
