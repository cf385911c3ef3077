// Stand-in (stubs/): the model download request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbt extends zzafm implements zzagq {
    static final zzbt DEFAULT_INSTANCE = new zzbt();
    private zzai client;
    private zzajb modelType;
    private boolean download;
    private zzn advanced;
    private zzbh language;

    private zzbt() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzbt();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zzc(zzai value) {
            zzk();
            ((zzbt) zza).client = value;
            return this;
        }

        public Builder zza(zzajb value) {
            zzk();
            ((zzbt) zza).modelType = value;
            return this;
        }

        public Builder zzb(boolean value) {
            zzk();
            ((zzbt) zza).download = value;
            return this;
        }

        public Builder zze(zzn value) {
            zzk();
            ((zzbt) zza).advanced = value;
            return this;
        }

        public Builder zzd(zzbh value) {
            zzk();
            ((zzbt) zza).language = value;
            return this;
        }
    }
}
