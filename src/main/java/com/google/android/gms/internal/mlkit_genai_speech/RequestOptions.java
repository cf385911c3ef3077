/*
 * Holds priority_, preferOffline_, timeoutMs_, nested ModelInfo3 and LanguageTag3 fields and tags_
 * from zzH(), plus, like AudioConfig3, a memoizedIsInitialized byte that zzb reports and rewrites.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RequestOptions extends zzafj implements zzagq {
    static final RequestOptions DEFAULT_INSTANCE = new RequestOptions();
    private int bitField0_;
    private int priority_;
    private boolean preferOffline_;
    private int timeoutMs_;
    private ModelInfo3 modelInfo_;
    private LanguageTag3 languageId_;
    private byte memoizedIsInitialized;
    private zzafu tags_;

    /**
     * languageId_ and modelInfo_ start null, so neither nested object exists until set, and the
     * flag starts at 2, a value zzb never writes.
     */
    private RequestOptions() {
        this.memoizedIsInitialized = (byte) 2;
        this.languageId_ = null;
        this.modelInfo_ = null;
        this.tags_ = zzH();
    }

    static {
        zzafm.zzD(RequestOptions.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        // methodInt 0 returns the flag; methodInt 1 and values outside 0 and 2–6 store 0 for a
        // null arg1 and 1 otherwise, e.g. method 2 with null arg1 stores 0.
        int methodInt = method - 1;
        if (methodInt == 0) {
            return memoizedIsInitialized;
        }
        if (methodInt == 2) {
            // The array passes zzE the same AudioEncoding.INSTANCE that AudioConfig3 uses, along
            // with TagVerifier.INSTANCE.
            return zzE(DEFAULT_INSTANCE, "",
                    new Object[]{"", "", AudioEncoding.INSTANCE, "", "", "", "", "", TagVerifier.INSTANCE});
        }
        if (methodInt == 3) {
            return new RequestOptions();
        } else if (methodInt == 4) {
            return new RequestOptionsBuilder(null);
        } else {
            if (methodInt == 5) {
                return DEFAULT_INSTANCE;
            }
            if (methodInt != 6) {
                memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
            }
            return zzafm.zzB(RequestOptions.class);
        }
    }
}
