// Stand-in (stubs/): the key and value types of a map field (see zzagk).
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzagj {
    final zzahx keyType;
    final Object keyDefault;
    final zzahx valueType;
    final Object valueDefault;

    private zzagj(zzahx keyType, Object keyDefault, zzahx valueType, Object valueDefault) {
        this.keyType = keyType;
        this.keyDefault = keyDefault;
        this.valueType = valueType;
        this.valueDefault = valueDefault;
    }

    static zzagj zza(zzahx keyType, Object keyDefault, zzahx valueType, Object valueDefault) {
        return new zzagj(keyType, keyDefault, valueType, valueDefault);
    }
}
