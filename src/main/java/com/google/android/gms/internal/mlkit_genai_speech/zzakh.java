package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakh extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakh(byte[] marker) {
    super(zzaki.zze);
  }

  // Unused constructor; always throws.
  private zzakh() {
    super(zzaki.zze);
    throw null;
  }
}
