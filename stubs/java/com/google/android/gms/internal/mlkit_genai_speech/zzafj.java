// Stand-in (stubs/): a generated message that carries extensions (see zzafm).
package com.google.android.gms.internal.mlkit_genai_speech;

public abstract class zzafj extends zzafm {
}
