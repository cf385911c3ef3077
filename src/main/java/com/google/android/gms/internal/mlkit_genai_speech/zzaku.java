package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaku extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzaku(byte[] marker) {
    super(zzakv.zzf);
  }

  // Unused constructor; always throws.
  private zzaku() {
    super(zzakv.zzf);
    throw null;
  }
}
