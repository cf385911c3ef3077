package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakz extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakz(byte[] marker) {
    super(zzala.zzj);
  }

  // Unused constructor; always throws.
  private zzakz() {
    super(zzala.zzj);
    throw null;
  }
}
