// Stand-in (stubs/): the builder of RecognitionText of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class HypothesisBuilder2 extends zzafg {
    HypothesisBuilder2(byte[] unused) {
        super(RecognitionText.DEFAULT_INSTANCE);
    }
}
