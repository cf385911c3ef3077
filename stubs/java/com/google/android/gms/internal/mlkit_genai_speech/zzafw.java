// Stand-in (stubs/): a repeated message or string field of the speech SDK's generated messages.
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzafw<E> extends java.util.ArrayList<E> {
}
