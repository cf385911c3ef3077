// Stand-in (stubs/): the word timing config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzes extends zzafm implements zzagq {
    static final zzes DEFAULT_INSTANCE = new zzes();
    private boolean enabled;

    private zzes() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzes();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zza(boolean value) {
            zzk();
            ((zzes) zza).enabled = value;
            return this;
        }
    }
}
