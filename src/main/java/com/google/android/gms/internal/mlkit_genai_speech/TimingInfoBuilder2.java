/*
 * Builder seeded with TimingInfo2's default instance; TimingInfo2.zzb returns one for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TimingInfoBuilder2 extends zzafg implements zzagq {
    private TimingInfoBuilder2() {
        super(TimingInfo2.DEFAULT_INSTANCE);
    }

    TimingInfoBuilder2(byte[] bArr) {
        super(TimingInfo2.DEFAULT_INSTANCE);
    }
}
