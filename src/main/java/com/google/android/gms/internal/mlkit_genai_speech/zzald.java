/*
 * Message type with two int fields. The dispatch method returns the shared zze instance, a zzalb
 * builder, a new instance, or zzE's result for a three-entry array ending in zzalc.zza.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzald extends zzafm implements zzagq {
  static final zzald zze = new zzald();
  private int zzb;
  private int zzd;

  static {
    zzafm.zzD(zzald.class, zze);
  }
  
  private zzald() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zze;
      case 4:
        return new zzalb(null);
      case 3:
        // Each call here returns a distinct new instance, while case 5 hands back the shared zze.
        return new zzald();
      case 2:
        Object[] objects = new Object[3];
        objects[0] = "";
        objects[1] = "";
        objects[2] = zzalc.zza;
        return zzE(zze, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzald.class);
  }

}
