package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakc extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakc(byte[] marker) {
    super(zzakd.zzf);
  }

  // Unused constructor; always throws.
  private zzakc() {
    super(zzakd.zzf);
    throw null;
  }
}
