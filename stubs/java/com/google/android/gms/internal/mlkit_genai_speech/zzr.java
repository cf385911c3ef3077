// Stand-in (stubs/): the advanced model status request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzr extends zzafm implements zzagq {
    static final zzr DEFAULT_INSTANCE = new zzr();
    private int value;

    private zzr() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzr();
            case 5: return new Builder();
            case 6: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    public static final class Builder extends zzafg implements zzagq {
        Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder zza(int value) {
            zzk();
            ((zzr) zza).value = value;
            return this;
        }
    }
}
