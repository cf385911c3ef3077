/*
 * Builder seeded with ClientInfo.DEFAULT_INSTANCE; its private no-argument constructor ends in
 * throw null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ClientInfoBuilder2 extends zzafg implements zzagq {
    ClientInfoBuilder2(byte[] marker) {
        super(ClientInfo.DEFAULT_INSTANCE);
    }

    private ClientInfoBuilder2() {
        super(null);
        throw null;
    }
}
