// Stand-in (stubs/): marker of the speech SDK's generated messages and builders.
package com.google.android.gms.internal.mlkit_genai_speech;

public interface zzagq {
}
