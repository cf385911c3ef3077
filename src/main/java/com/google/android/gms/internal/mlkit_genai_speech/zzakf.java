/*
 * Message type with int, long and String fields, nested zzakn, zzakl and zzaka messages, and a
 * zzafw field. The zzb method supplies the shared zzl instance, a zzakb builder, a new instance,
 * or zzE's result for a 12-entry schema array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakf extends zzafm implements zzagq {
  static final zzakf zzl = new zzakf();
  private int zzd;
  private int zzk;
  private long zzj;
  private int zzb;
  private zzakn zze;
  private zzakl zzf;
  private String zzi = "";
  private zzaka zzg;
  /**
   * The zzafw field starts from zzK() rather than null.
   */
  private zzafw zzh = zzK();

  static {
    zzafm.zzD(zzakf.class, zzl);
  }
  
  private zzakf() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzl;
      case 4:
        return new zzakb(null);
      case 3:
        return new zzakf();
      case 2:
        // Besides the plain entries, the array carries zzake.zza, the zzakd class and zzajo.zza at
        // indexes 2, 8 and 11. zzE reads them in this order, so moving one changes what zzE
        // receives at each slot.
        Object[] objects = new Object[12];
        objects[0] = "";
        objects[1] = "";
        objects[2] = zzake.zza;
        objects[3] = "";
        objects[4] = "";
        objects[5] = "";
        objects[6] = "";
        objects[7] = "";
        objects[8] = zzakd.class;
        objects[9] = "";
        objects[10] = "";
        objects[11] = zzajo.zza;
        return zzE(zzl, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzakf.class);
  }
}
