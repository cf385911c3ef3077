package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzako extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzako(byte[] marker) {
    super(zzakq.zzj);
  }

  // Unused constructor; always throws.
  private zzako() {
    super(zzakq.zzj);
    throw null;
  }
}
