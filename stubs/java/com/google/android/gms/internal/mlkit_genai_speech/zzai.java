// Stand-in (stubs/): the client info message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzai extends zzfields {
    private zzai() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzai());
        }

        public Builder zza(String value) { return set("packageName", value); }
        public Builder zzb(zzah value) { return set("clientType", value); }
    }
}
