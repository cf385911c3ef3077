// Stand-in (stubs/): the advanced model status request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzr extends zzfields {
    private zzr() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzr());
        }

        public Builder zza(int value) { return set("value", value); }
    }
}
