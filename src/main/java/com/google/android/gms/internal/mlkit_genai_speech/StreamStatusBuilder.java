/*
 * Builder seeded with StreamStatus's default instance, returned by StreamStatus.zzb for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class StreamStatusBuilder extends zzafg implements zzagq {
    private StreamStatusBuilder() {
        super(StreamStatus.DEFAULT_INSTANCE);
    }

    StreamStatusBuilder(byte[] bArr) {
        super(StreamStatus.DEFAULT_INSTANCE);
    }
}
