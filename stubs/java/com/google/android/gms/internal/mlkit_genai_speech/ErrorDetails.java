// Stand-in (stubs/): a generated message of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class ErrorDetails extends zzafm {
    static final ErrorDetails DEFAULT_INSTANCE = new ErrorDetails();

    static ErrorDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        return op == 4 ? new ErrorDetails() : DEFAULT_INSTANCE;
    }
}
