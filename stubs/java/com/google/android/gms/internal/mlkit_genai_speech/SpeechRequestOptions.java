// Stand-in (stubs/): a generated message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class SpeechRequestOptions extends zzafm {
    static final SpeechRequestOptions DEFAULT_INSTANCE = new SpeechRequestOptions();

    static SpeechRequestOptions getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        return op == 4 ? new SpeechRequestOptions() : DEFAULT_INSTANCE;
    }
}
