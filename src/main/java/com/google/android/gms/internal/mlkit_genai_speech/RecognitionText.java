/*
 * Defines a message type holding a single text string with bitField0. Its default instance is
 * registered with zzafm.zzD during static initialization, and RecognitionResult2's descriptor
 * array names this class.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionText extends zzafm implements zzagq {
    static final RecognitionText DEFAULT_INSTANCE;
    private int bitField0;
    private String text = "";

    static {
        RecognitionText recognitionText = new RecognitionText();
        DEFAULT_INSTANCE = recognitionText;
        zzafm.zzD(RecognitionText.class, recognitionText);
    }

    private RecognitionText() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 2) {
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", ""});
        }
        if (i2 == 3) {
            return new RecognitionText();
        }
        if (i2 == 4) {
            // Code 5 yields a HypothesisBuilder2, made through its byte[] constructor with null.
            return new HypothesisBuilder2(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(RecognitionText.class);
        }
        return null;
    }
}
