/*
 * Defines a message type that holds two flags, two floats, two zzagk fields, a label string and an
 * entries field, with bitField0 beside them. The static block builds the single DEFAULT_INSTANCE
 * and registers it with zzafm.zzD. After that, zzb can return that instance, a new instance, a
 * SpeechRequestBuilder3 or the zzafm.zzE descriptor result, depending on the operation code.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioConfig2 extends zzafm implements zzagq {
    static final AudioConfig2 DEFAULT_INSTANCE;
    private int bitField0;
    private boolean enabled;
    private float gain;
    private float sampleRate;
    private boolean stereo;
    private zzagk encoding = zzagk.zza();
    private zzagk channelMask = zzagk.zza();
    private String label = "";
    private zzafw entries = zzK();

    static {
        AudioConfig2 audioConfig2 = new AudioConfig2();
        DEFAULT_INSTANCE = audioConfig2;
        zzafm.zzD(AudioConfig2.class, audioConfig2);
    }

    private AudioConfig2() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        // zzb branches on i - 1. So code 4 lands in the i2 == 3 branch and returns a fresh
        // instance, while codes 1 and 2 have no branch and return null.
        int i2 = i - 1;
        if (i2 == 2) {
            zzahx zzahxVar = zzahx.STRING;
            // For code 3, the array holds two zzagj.zza results. One pairs a STRING type with
            // FLOAT and a default of 0.0f. The other pairs STRING with MESSAGE and
            // DefaultRequest's default instance.
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", "", zzagj.zza(zzahxVar, "", zzahx.FLOAT, Float.valueOf(0.0f)), "", zzagj.zza(zzahxVar, "", zzahx.MESSAGE, DefaultRequest.getDefaultInstance()), ""});
        }
        if (i2 == 3) {
            return new AudioConfig2();
        }
        if (i2 == 4) {
            return new SpeechRequestBuilder3(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(AudioConfig2.class);
        }
        return null;
    }
}
