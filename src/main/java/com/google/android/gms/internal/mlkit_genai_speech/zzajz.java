package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajz extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzajz(byte[] marker) {
    super(zzaka.zzf);
  }

  // Unused constructor; always throws.
  private zzajz() {
    super(zzaka.zzf);
    throw null;
  }
}
