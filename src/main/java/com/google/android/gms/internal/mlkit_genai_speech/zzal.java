/*
 * Message type with one zzafu field started from zzH(). The dispatch method returns the shared zzd
 * instance, a zzak builder, a new instance, or zzE's result for a two-entry array ending in
 * zzaj.zza.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzal extends zzafm implements zzagq {
  static final zzal zzd = new zzal();
  private zzafu zzb = zzH();

  static {
    zzafm.zzD(zzal.class, zzd);
  }
  
  private zzal() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzd;
      case 4:
        // The zzak builder's byte[] constructor passes zzd to its superclass, so each builder
        // starts from this shared instance.
        return new zzak(null);
      case 3:
        return new zzal();
      case 2:
        Object[] objects = new Object[2];
        objects[0] = "";
        objects[1] = zzaj.zza;
        return zzE(zzd, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzal.class);
  }

}
