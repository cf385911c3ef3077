/*
 * Defines a message type whose only field is entries, seeded by zzK(), with a default instance
 * registered during static initialization. SpeechRequest3 keeps one in its timingInfo field.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TimingInfo2 extends zzafm implements zzagq {
    static final TimingInfo2 DEFAULT_INSTANCE;
    private zzafw entries = zzK();

    static {
        TimingInfo2 timingInfo2 = new TimingInfo2();
        DEFAULT_INSTANCE = timingInfo2;
        zzafm.zzD(TimingInfo2.class, timingInfo2);
    }

    private TimingInfo2() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 2) {
            // The array names Confidence3.class, linking this type's descriptor to Confidence3.
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", Confidence3.class});
        }
        if (i2 == 3) {
            return new TimingInfo2();
        }
        if (i2 == 4) {
            return new TimingInfoBuilder2(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(TimingInfo2.class);
        }
        return null;
    }
}
