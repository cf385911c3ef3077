// Stand-in (stubs/): a repeated int field of the speech SDK's generated messages.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzafu extends java.util.ArrayList<Integer> {
}
