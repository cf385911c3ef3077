package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakt extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakt(byte[] marker) {
    super(zzakx.zzd);
  }

  // Unused constructor; always throws.
  private zzakt() {
    super(zzakx.zzd);
    throw null;
  }
}
