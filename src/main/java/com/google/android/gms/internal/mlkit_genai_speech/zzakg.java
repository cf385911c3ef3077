package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakg extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakg(byte[] marker) {
    super(zzakl.zzk);
  }

  // Unused constructor; always throws.
  private zzakg() {
    super(zzakl.zzk);
    throw null;
  }
}
