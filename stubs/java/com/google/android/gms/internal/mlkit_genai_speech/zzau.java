// Stand-in (stubs/): the recognition config message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzau extends zzfields {
    private zzau() {
    }

    public static Builder zza() {
        return new Builder();
    }

    public static final class Builder extends zzfields.Builder<Builder> {
        Builder() {
            super(new zzau());
        }

        public Builder zzb(zzay value) { return set("embedded", value); }
        public Builder zza(zzcd value) { return set("endpointer", value); }
        public Builder zze(zzw value) { return set("secondPass", value); }
        public Builder zzc(zzes value) { return set("wordTiming", value); }
        public Builder zzf(zzdx value) { return set("mediaRequest", value); }
        public Builder zzd(zzaa value) { return set("audioFormat", value); }
    }
}
