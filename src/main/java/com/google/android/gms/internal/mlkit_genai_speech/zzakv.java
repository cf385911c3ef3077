/*
 * Message type with a long and two int fields. The dispatch method returns the shared zzf
 * instance, a zzaku builder, a new instance, or zzE's result for a four-entry array whose third
 * slot holds zzakw.zza.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakv extends zzafm implements zzagq {
  static final zzakv zzf = new zzakv();
  private long zze;
  private int zzd;
  private int zzb;

  static {
    zzafm.zzD(zzakv.class, zzf);
  }
  
  private zzakv() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzf;
      case 4:
        // The builder's byte[] constructor binds it to the shared zzf instance through its
        // superclass.
        return new zzaku(null);
      case 3:
        return new zzakv();
      case 2:
        Object[] objects = new Object[4];
        objects[0] = "";
        objects[1] = "";
        objects[2] = zzakw.zza;
        objects[3] = "";
        return zzE(zzf, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzakv.class);
  }

}
