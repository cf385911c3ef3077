// Stand-in (stubs/): a repeated float field of the speech SDK's generated messages.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaft extends java.util.ArrayList<Float> {
}
