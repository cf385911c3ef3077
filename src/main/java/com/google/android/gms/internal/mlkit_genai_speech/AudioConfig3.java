/*
 * Holds encoding_, enableVad_, sampleRate_ and traceId_ plus a memoizedIsInitialized byte that zzb
 * both reports and overwrites; other requests to zzb yield zzE's result, a new instance, an
 * AudioConfigBuilder4, the default or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioConfig3 extends zzafj implements zzagq {
    static final AudioConfig3 DEFAULT_INSTANCE = new AudioConfig3();
    private byte memoizedIsInitialized;
    private int bitField0_;
    private int encoding_;
    private boolean enableVad_;
    private int sampleRate_;
    private String traceId_ = "";

    private AudioConfig3() {
        // The flag starts at 2 and zzb only ever writes 0 or 1, so 2 remains only on an instance
        // whose flag zzb never set.
        this.memoizedIsInitialized = (byte) 2;
    }

    static {
        zzafm.zzD(AudioConfig3.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        if (methodInt == 0) {
            return memoizedIsInitialized;
        }
        if (methodInt == 2) {
            return zzE(DEFAULT_INSTANCE, "",
                    new Object[]{"", "", AudioEncoding.INSTANCE, "", "", SampleRateVerifier.INSTANCE, ""});
        }
        if (methodInt == 3) {
            return new AudioConfig3();
        } else if (methodInt == 4) {
            return new AudioConfigBuilder4(null);
        } else {
            if (methodInt == 5) {
                return DEFAULT_INSTANCE;
            }
            if (methodInt != 6) {
                memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
            }
            return zzafm.zzB(AudioConfig3.class);
        }
    }
}
