package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzalb extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzalb(byte[] marker) {
    super(zzald.zze);
  }

  // Unused constructor; always throws.
  private zzalb() {
    super(zzald.zze);
    throw null;
  }
}
