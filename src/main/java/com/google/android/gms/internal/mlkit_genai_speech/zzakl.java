/*
 * Message type with several int fields, a boolean, nested zzakk and zzaki messages, and a String.
 * The zzb method returns the shared zzk instance, a zzakg builder, a new instance, or zzE's result
 * for an 11-entry schema array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakl extends zzafm implements zzagq {
  static final zzakl zzk = new zzakl();
  private int zzg;
  private int zzh;
  private int zzb;
  private int zzi;
  private boolean zzj;
  private zzakk zzd;
  private zzaki zze;
  private String zzf = "";

  static {
    zzafm.zzD(zzakl.class, zzk);
  }
  
  private zzakl() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzk;
      case 4:
        return new zzakg(null);
      case 3:
        return new zzakl();
      case 2:
        // Entries 5, 7 and 9 carry zzajo.zza, zzajp.zza and zzajq.zza, and the rest are plain
        // entries. zzE reads them by position, so reordering would change what it gets at each
        // slot.
        Object[] objects = new Object[11];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        objects[3] = "";
        objects[4] = "";
        objects[5] = zzajo.zza;
        objects[6] = "";
        objects[7] = zzajp.zza;
        objects[8] = "";
        objects[9] = zzajq.zza;
        objects[10] = "";
        return zzE(zzk, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzakl.class);
  }

}
