/*
 * Message type with six int fields and a float. The dispatch method returns the shared zzj
 * instance, a zzakz builder, a new instance, or zzE's result for a seven-entry array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzala extends zzafm implements zzagq {
  static final zzala zzj = new zzala();
  private int zzd;
  private float zze;
  private int zzf;
  private int zzg;
  private int zzb;
  private int zzh;
  private int zzi;

  static {
    zzafm.zzD(zzala.class, zzj);
  }
  
  private zzala() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      // Method id 4 gives case 3 and a new instance, and id 7 gives case 6, leaves the switch and
      // returns zzafm.zzB(zzala.class). Id 1 gives case 0 and ends here with null.
      default:
        return null;
      case 5:
        return zzj;
      case 4:
        return new zzakz(null);
      case 3:
        return new zzala();
      case 2:
        Object[] objects = new Object[7];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        objects[3] = "";
        objects[4] = "";
        objects[5] = "";
        objects[6] = "";
        return zzE(zzj, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzala.class);
  }

}
