/*
 * Builder seeded with AudioSettings' default instance; AudioSettings.zzb returns one for code 5
 * with a null argument.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioSettingsBuilder extends zzafg implements zzagq {
    private AudioSettingsBuilder() {
        super(AudioSettings.DEFAULT_INSTANCE);
    }

    AudioSettingsBuilder(byte[] bArr) {
        super(AudioSettings.DEFAULT_INSTANCE);
    }
}
