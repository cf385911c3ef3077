// Stand-in (stubs/): the audio format message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaa extends zzfields {
    private zzaa() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzaa());
        }

        public Builder zzd(boolean value) { return set("raw", value); }
        public Builder zzc(int value) { return set("encoding", value); }
        public Builder zze(boolean value) { return set("oneShot", value); }
        public Builder zza(int value) { return set("sampleRate", value); }
        public Builder zzb(int value) { return set("channelCount", value); }
    }
}
