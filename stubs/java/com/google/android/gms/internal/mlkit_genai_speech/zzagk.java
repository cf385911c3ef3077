// Stand-in (stubs/): a map field of the speech SDK's generated messages.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzagk extends java.util.LinkedHashMap<Object, Object> {
    static zzagk zza() {
        return new zzagk();
    }
}
