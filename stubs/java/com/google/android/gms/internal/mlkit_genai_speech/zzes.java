// Stand-in (stubs/): the word timing config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzes extends zzfields {
    private zzes() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzes());
        }

        public Builder zza(boolean value) { return set("enabled", value); }
    }
}
