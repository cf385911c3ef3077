// Stand-in (stubs/): the second-pass config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzw extends zzafm implements zzagq {
    static final zzw DEFAULT_INSTANCE = new zzw();
    private zzv enforcement;

    private zzw() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzw();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zza(zzv value) {
            zzk();
            ((zzw) zza).enforcement = value;
            return this;
        }
    }
}
