package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakm extends zzafg implements zzagq {

  // The byte[] parameter only distinguishes this constructor.
  zzakm(byte[] marker) {
    super(zzakn.zze);
  }

  // Unused constructor; always throws.
  private zzakm() {
    super(zzakn.zze);
    throw null;
  }
}
