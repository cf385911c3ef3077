/*
 * Defines a message type holding start and end times as longs and an int level, with bitField0
 * beside them. Static initialization registers the default instance with zzafm.zzD, and
 * TimingInfo2 names this class in its own descriptor array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Confidence3 extends zzafm implements zzagq {
    static final Confidence3 DEFAULT_INSTANCE;
    private int bitField0;
    private long endMicros;
    private int level;
    private long startMicros;

    static {
        Confidence3 confidence3 = new Confidence3();
        DEFAULT_INSTANCE = confidence3;
        zzafm.zzD(Confidence3.class, confidence3);
    }

    private Confidence3() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 2) {
            // This array is the only place in the type that references ConfidenceLevelVerifier.
            // Code 3 is the path that hands it to zzafm.zzE.
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", ConfidenceLevelVerifier.INSTANCE, "", ""});
        }
        if (i2 == 3) {
            return new Confidence3();
        }
        if (i2 == 4) {
            return new ConfidenceBuilder3(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(Confidence3.class);
        }
        return null;
    }
}
