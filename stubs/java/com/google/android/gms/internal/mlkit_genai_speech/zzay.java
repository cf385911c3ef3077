// Stand-in (stubs/): the embedded recognizer config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzay extends zzfields {
    private zzay() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzay());
        }

        public Builder zzb(zzax value) { return set("optimization", value); }
        public Builder zza(boolean value) { return set("enabled", value); }
    }
}
