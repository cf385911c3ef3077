// Stand-in (stubs/): the language pack request message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzbh extends zzfields {
    private zzbh() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzbh());
        }

        public Builder zza(String value) { return set("languageTag", value); }
        public Builder zzb(zzajb value) { return set("modelType", value); }
        public Builder zzc(boolean value) { return set("optional", value); }
    }
}
