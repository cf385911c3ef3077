package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakr extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakr(byte[] marker) {
    super(zzaks.zzf);
  }

  // Unused constructor; always throws.
  private zzakr() {
    super(zzaks.zzf);
    throw null;
  }
}
