/*
 * Message type with an Object field zzd and an int zzb that starts at 0. The dispatch method
 * returns the shared zze instance, a zzakm builder, a new instance, or zzE's result for a
 * two-entry array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakn extends zzafm implements zzagq {
  static final zzakn zze = new zzakn();
  private Object zzd;
  /**
   * zzb is set to 0 explicitly, while the Object field zzd has no initializer and is null in each
   * new instance.
   */
  private int zzb = 0;

  static {
    zzafm.zzD(zzakn.class, zze);
  }
  
  private zzakn() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zze;
      case 4:
        return new zzakm(null);
      case 3:
        return new zzakn();
      case 2:
        Object[] objects = new Object[2];
        objects[0] = "";
        objects[1] = "";
        return zzE(zze, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzakn.class);
  }

}
