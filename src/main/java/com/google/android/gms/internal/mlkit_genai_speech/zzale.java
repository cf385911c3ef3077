package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzale extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzale(byte[] marker) {
    super(zzalf.zzg);
  }

  // Unused constructor; always throws.
  private zzale() {
    super(zzalf.zzg);
    throw null;
  }
}
