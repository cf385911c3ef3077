package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakb extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakb(byte[] marker) {
    super(zzakf.zzl);
  }

  // Unused constructor; always throws.
  private zzakb() {
    super(zzakf.zzl);
    throw null;
  }
}
