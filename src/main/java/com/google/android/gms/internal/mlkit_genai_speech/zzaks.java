/*
 * Message type with two int fields and one String. The dispatch method returns the shared zzf
 * instance, a zzakr builder, a new instance, or zzE's result for a three-entry array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaks extends zzafm implements zzagq {
  static final zzaks zzf = new zzaks();
  private int zzd;
  private int zzb;
  private String zze = "";

  static {
    zzafm.zzD(zzaks.class, zzf);
  }
  
  private zzaks() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      // Method id 1 or 2 gives case 0 or 1, which has no branch, so these ids return null here.
      default:
        return null;
      case 5:
        return zzf;
      case 4:
        return new zzakr(null);
      case 3:
        return new zzaks();
      case 2:
        Object[] objects = new Object[3];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        return zzE(zzf, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzaks.class);
  }

}
