// Stand-in (stubs/): the audio format message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaa extends zzafm implements zzagq {
    static final zzaa DEFAULT_INSTANCE = new zzaa();
    private boolean raw;
    private int encoding;
    private boolean oneShot;
    private int sampleRate;
    private int channelCount;

    private zzaa() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzaa();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zzd(boolean value) {
            zzk();
            ((zzaa) zza).raw = value;
            return this;
        }

        public Builder zzc(int value) {
            zzk();
            ((zzaa) zza).encoding = value;
            return this;
        }

        public Builder zze(boolean value) {
            zzk();
            ((zzaa) zza).oneShot = value;
            return this;
        }

        public Builder zza(int value) {
            zzk();
            ((zzaa) zza).sampleRate = value;
            return this;
        }

        public Builder zzb(int value) {
            zzk();
            ((zzaa) zza).channelCount = value;
            return this;
        }
    }
}
