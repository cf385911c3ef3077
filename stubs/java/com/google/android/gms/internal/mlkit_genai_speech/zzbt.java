// Stand-in (stubs/): the model download request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbt extends zzfields {
    private zzbt() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzbt());
        }

        public Builder zzc(zzai value) { return set("client", value); }
        public Builder zza(zzajb value) { return set("modelType", value); }
        public Builder zzb(boolean value) { return set("download", value); }
        public Builder zze(zzn value) { return set("advanced", value); }
        public Builder zzd(zzbh value) { return set("language", value); }
    }
}
