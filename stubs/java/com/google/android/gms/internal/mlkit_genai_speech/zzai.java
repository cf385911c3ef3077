// Stand-in (stubs/): the client info message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzai extends zzafm implements zzagq {
    static final zzai DEFAULT_INSTANCE = new zzai();
    private String packageName;
    private zzah clientType;

    private zzai() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzai();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zza(String value) {
            zzk();
            ((zzai) zza).packageName = value;
            return this;
        }

        public Builder zzb(zzah value) {
            zzk();
            ((zzai) zza).clientType = value;
            return this;
        }
    }
}
