// Stand-in (stubs/): field types named by the speech SDK's generated messages.
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzahx {
    STRING, MESSAGE, FLOAT, UINT64, BYTES
}
