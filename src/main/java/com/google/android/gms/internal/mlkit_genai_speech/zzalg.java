package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzalg extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzalg(byte[] marker) {
    super(zzalh.zzg);
  }

  // Unused constructor; always throws.
  private zzalg() {
    super(zzalh.zzg);
    throw null;
  }
}
