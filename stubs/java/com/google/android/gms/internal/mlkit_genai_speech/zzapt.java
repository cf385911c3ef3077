// Stand-in (stubs/): a message type named by the generated messages of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

final class zzapt {
}
