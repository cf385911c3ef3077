// Stand-in (stubs/): the builder of AudioLevelStats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class ResponseDetailBuilder extends zzafg {
    ResponseDetailBuilder(byte[] unused) {
        super(AudioLevelStats.DEFAULT_INSTANCE);
    }
}
