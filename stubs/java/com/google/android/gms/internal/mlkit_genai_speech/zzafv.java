// Stand-in (stubs/): a repeated long field of the speech SDK's generated messages.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzafv extends java.util.ArrayList<Long> {
}
