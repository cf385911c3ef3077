/*
 * Defines a message type holding a single int state with bitField0, registered with zzafm.zzD at
 * class initialization. SpeechRequest3 holds one in its streamStatus field.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class StreamStatus extends zzafm implements zzagq {
    static final StreamStatus DEFAULT_INSTANCE;
    private int bitField0;
    private int state;

    static {
        StreamStatus streamStatus = new StreamStatus();
        DEFAULT_INSTANCE = streamStatus;
        zzafm.zzD(StreamStatus.class, streamStatus);
    }

    private StreamStatus() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 2) {
            // StreamStateVerifier.INSTANCE is the one verifier in this descriptor array, passed to
            // zzafm.zzE for code 3.
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", StreamStateVerifier.INSTANCE});
        }
        if (i2 == 3) {
            return new StreamStatus();
        }
        if (i2 == 4) {
            return new StreamStatusBuilder(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(StreamStatus.class);
        }
        return null;
    }
}
