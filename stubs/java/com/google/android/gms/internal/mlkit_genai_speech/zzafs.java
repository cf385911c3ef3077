// Stand-in (stubs/): checks that a number is a known value of an enum field.
package com.google.android.gms.internal.mlkit_genai_speech;

public interface zzafs {
}
