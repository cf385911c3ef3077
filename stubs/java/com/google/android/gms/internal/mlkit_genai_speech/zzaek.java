// Stand-in (stubs/): an immutable byte string field value (zza is the empty one).
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaek {
    public static final zzaek zza = new zzaek(new byte[0]);
    private final byte[] bytes;

    private zzaek(byte[] bytes) {
        this.bytes = bytes;
    }
}
