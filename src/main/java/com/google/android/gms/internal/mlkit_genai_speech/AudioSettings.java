/*
 * Defines a message type with an enabled flag, a float gain, a format field and an int
 * channelCount, alongside bitField0. The static block publishes DEFAULT_INSTANCE and registers it
 * with zzafm.zzD. zzb answers codes 3 to 7 and returns null for any other code.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioSettings extends zzafm implements zzagq {
    static final AudioSettings DEFAULT_INSTANCE;
    private int bitField0;
    private boolean enabled;
    private float gain;
    /**
     * format is typed zzafu and seeded by zzH(), whereas the zzafw fields in the other types here
     * are seeded by zzK().
     */
    private zzafu format = zzH();
    private int channelCount;

    static {
        AudioSettings audioSettings = new AudioSettings();
        DEFAULT_INSTANCE = audioSettings;
        zzafm.zzD(AudioSettings.class, audioSettings);
    }

    private AudioSettings() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 2) {
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
        }
        if (i2 == 3) {
            return new AudioSettings();
        }
        if (i2 == 4) {
            return new AudioSettingsBuilder(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(AudioSettings.class);
        }
        return null;
    }
}
