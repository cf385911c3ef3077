/*
 * Message type with two ints, a zzakl, two zzaek fields, a zzaju and a zzaka. The dispatch method
 * returns the shared zzj instance, a zzako builder, a new instance, or zzE's result for an
 * eight-entry array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakq extends zzafm implements zzagq {
  static final zzakq zzj = new zzakq();
  private int zzd;
  private int zzb;
  private zzakl zze;
  private zzaek zzh;
  private zzaek zzi;
  private zzaju zzg;
  private zzaka zzf;

  static {
    zzafm.zzD(zzakq.class, zzj);
  }
  
  private zzakq() {
    // Both zzaek fields start at zzaek.zza, while the message fields zze, zzg and zzf stay null in
    // a new instance.
    this.zzh = zzaek.zza;
    this.zzi = zzaek.zza;
  }
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzj;
      case 4:
        return new zzako(null);
      case 3:
        return new zzakq();
      case 2:
        Object[] objects = new Object[8];
        objects[0] = "";
        objects[1] = "";
        // zzakp.zza fills index 2 between plain entries, the only non-plain entry in this array.
        objects[2] = zzakp.zza;
        objects[3] = "";
        objects[4] = "";
        objects[5] = "";
        objects[6] = "";
        objects[7] = "";
        return zzE(zzj, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzakq.class);
  }

}
