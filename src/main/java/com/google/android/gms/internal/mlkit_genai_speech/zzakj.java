package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakj extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakj(byte[] marker) {
    super(zzakk.zzg);
  }

  // Unused constructor; always throws.
  private zzakj() {
    super(zzakk.zzg);
    throw null;
  }
}
