// Stand-in (stubs/): the model status request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbn extends zzfields {
    private zzbn() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzbn());
        }

        public Builder zza(zzai value) { return set("client", value); }
        public Builder zzb(zzajb value) { return set("modelType", value); }
        public Builder zzc(zzr value) { return set("advanced", value); }
    }
}
