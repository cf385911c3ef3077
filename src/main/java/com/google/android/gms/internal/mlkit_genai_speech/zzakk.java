/*
 * Message type with an int and three String fields. The zzb method subtracts one from the method
 * id and returns the shared zzg instance, a zzakj builder, a fresh instance, or zzE's result for a
 * four-entry array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakk extends zzafm implements zzagq {
  static final zzakk zzg = new zzakk();
  private int zzb;
  private String zzd = "";
  private String zze = "";
  private String zzf = "";

  static {
    zzafm.zzD(zzakk.class, zzg);
  }
  
  private zzakk() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzg;
      case 4:
        return new zzakj(null);
      case 3:
        return new zzakk();
      case 2:
        Object[] objects = new Object[4];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        objects[3] = "";
        return zzE(zzg, "", objects);
      case 6:
        break;
    } 
    // Reached only for method id 7 (case 6), because every other id returns inside the switch.
    return zzafm.zzB(zzakk.class);
  }

}
