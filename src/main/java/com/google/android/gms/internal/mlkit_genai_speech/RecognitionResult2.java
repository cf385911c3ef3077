/*
 * Defines a message type with an Object payload and an int status; it extends zzafj and keeps a
 * memoized byte. Its descriptor array references RecognitionText, and SpeechRequest3 holds one of
 * these in resultOptions. The static block registers the default instance before zzb can return it
 * for code 6.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionResult2 extends zzafj implements zzagq {
    static final RecognitionResult2 DEFAULT_INSTANCE;
    private Object payload;
    private int status = 0;
    private byte memoizedIsInitialized = 2;

    static {
        RecognitionResult2 recognitionResult2 = new RecognitionResult2();
        DEFAULT_INSTANCE = recognitionResult2;
        zzafm.zzD(RecognitionResult2.class, recognitionResult2);
    }

    private RecognitionResult2() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 0) {
            return Byte.valueOf(this.memoizedIsInitialized);
        }
        if (i2 == 2) {
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", RecognitionText.class});
        }
        if (i2 == 3) {
            return new RecognitionResult2();
        }
        if (i2 == 4) {
            // The builder returned for code 5 is RecognitionTextBuilder, which is seeded with this
            // class's default instance rather than RecognitionText's.
            return new RecognitionTextBuilder(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(RecognitionResult2.class);
        }
        this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
        return null;
    }
}
