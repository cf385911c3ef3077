// Stand-in (stubs/): builder of a message that carries extensions (see zzafg).
package com.google.android.gms.internal.mlkit_genai_speech;

public abstract class zzafi extends zzafg {
    protected zzafi(zzafm defaultInstance) {
        super(defaultInstance);
    }
}
