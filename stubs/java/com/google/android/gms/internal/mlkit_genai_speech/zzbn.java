// Stand-in (stubs/): the model status request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbn extends zzafm implements zzagq {
    static final zzbn DEFAULT_INSTANCE = new zzbn();
    private zzai client;
    private zzajb modelType;
    private zzr advanced;

    private zzbn() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzbn();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zza(zzai value) {
            zzk();
            ((zzbn) zza).client = value;
            return this;
        }

        public Builder zzb(zzajb value) {
            zzk();
            ((zzbn) zza).modelType = value;
            return this;
        }

        public Builder zzc(zzr value) {
            zzk();
            ((zzbn) zza).advanced = value;
            return this;
        }
    }
}
