// Stand-in (stubs/): the response code of an inference of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

data class zzww(val code: Int)
