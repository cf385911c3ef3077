// Stand-in (stubs/): the second-pass config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzw extends zzfields {
    private zzw() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzw());
        }

        public Builder zza(zzv value) { return set("enforcement", value); }
    }
}
