// Stand-in (stubs/): the recognition config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzau extends zzafm implements zzagq {
    static final zzau DEFAULT_INSTANCE = new zzau();
    private zzay embedded;
    private zzcd endpointer;
    private zzw secondPass;
    private zzes wordTiming;
    private zzdx mediaRequest;
    private zzaa audioFormat;

    private zzau() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzau();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zzb(zzay value) {
            zzk();
            ((zzau) zza).embedded = value;
            return this;
        }

        public Builder zza(zzcd value) {
            zzk();
            ((zzau) zza).endpointer = value;
            return this;
        }

        public Builder zze(zzw value) {
            zzk();
            ((zzau) zza).secondPass = value;
            return this;
        }

        public Builder zzc(zzes value) {
            zzk();
            ((zzau) zza).wordTiming = value;
            return this;
        }

        public Builder zzf(zzdx value) {
            zzk();
            ((zzau) zza).mediaRequest = value;
            return this;
        }

        public Builder zzd(zzaa value) {
            zzk();
            ((zzau) zza).audioFormat = value;
            return this;
        }
    }
}
