// Stand-in (stubs/): the embedded recognizer config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzay extends zzafm implements zzagq {
    static final zzay DEFAULT_INSTANCE = new zzay();
    private zzax optimization;
    private boolean enabled;

    private zzay() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzay();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zzb(zzax value) {
            zzk();
            ((zzay) zza).optimization = value;
            return this;
        }

        public Builder zza(boolean value) {
            zzk();
            ((zzay) zza).enabled = value;
            return this;
        }
    }
}
