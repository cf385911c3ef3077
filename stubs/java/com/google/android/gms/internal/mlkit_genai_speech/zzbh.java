// Stand-in (stubs/): the language pack request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbh extends zzafm implements zzagq {
    static final zzbh DEFAULT_INSTANCE = new zzbh();
    private String languageTag;
    private zzajb modelType;
    private boolean optional;

    private zzbh() {
    }

    public static Builder zza() {
        return new Builder();
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        switch (op) {
            case 4: return new zzbh();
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
            ((zzbh) zza).languageTag = value;
            return this;
        }

        public Builder zzb(zzajb value) {
            zzk();
            ((zzbh) zza).modelType = value;
            return this;
        }

        public Builder zzc(boolean value) {
            zzk();
            ((zzbh) zza).optional = value;
            return this;
        }
    }
}
