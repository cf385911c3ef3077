package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzak extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzak(byte[] marker) {
    super(zzal.zzd);
  }

  // Unused constructor; always throws.
  private zzak() {
    super(zzal.zzd);
    throw null;
  }
}
