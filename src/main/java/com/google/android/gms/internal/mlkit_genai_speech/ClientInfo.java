/*
 * Message type with two integer values, platform and SDK version, plus a bit field. One default
 * instance is created and registered at class load, and zzb serves runtime requests by numeric
 * code.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ClientInfo extends zzafm implements zzagq {
    static final ClientInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private int platform_;
    private int sdkVersion_;

    static {
        ClientInfo defaultInstance = new ClientInfo();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(ClientInfo.class, defaultInstance);
    }

    private ClientInfo() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                // A new three-entry array is built on every case-2 request and passed to zzE along
                // with DEFAULT_INSTANCE.
                Object[] objects = {"", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ClientInfo();
            case 4:
                return new ClientInfoBuilder2(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(ClientInfo.class);
            default:
                return null;
        }
    }
}
