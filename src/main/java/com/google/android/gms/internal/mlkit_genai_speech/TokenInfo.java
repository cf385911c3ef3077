/*
 * Message type with one integer token id and a bit field. Its static block publishes and registers
 * the default instance, and zzb serves runtime requests by code, passing
 * TokenInfoVerifier.INSTANCE in its case-2 array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TokenInfo extends zzafm implements zzagq {
    static final TokenInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private int tokenId_;

    static {
        TokenInfo defaultInstance = new TokenInfo();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(TokenInfo.class, defaultInstance);
    }

    private TokenInfo() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", TokenInfoVerifier.INSTANCE};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new TokenInfo();
            case 4:
                return new TokenInfoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(TokenInfo.class);
            default:
                return null;
        }
    }
}
