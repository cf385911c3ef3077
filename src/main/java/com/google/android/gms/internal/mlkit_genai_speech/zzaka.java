/*
 * Message type with a long, an int and a zzagk map field. The zzb method hands out the shared
 * instance, a new zzajz builder, a new empty instance, or schema data built by zzE.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaka extends zzafm implements zzagq {
  static final zzaka zzf = new zzaka();
  private long zzd;
  private int zzb;
  /**
   * The map field starts from zzagk.zza() rather than null.
   */
  private zzagk zze = zzagk.zza();

  static {
    zzafm.zzD(zzaka.class, zzf);
  }
  
  private zzaka() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzf;
      case 4:
        return new zzajz(null);
      case 3:
        return new zzaka();
      case 2:
        zzahx stringType = zzahx.STRING;
        Object[] objects = new Object[4];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        // zzagj.zza gets zzahx.STRING twice, each paired with an entry, and its result fills the
        // fourth slot that zzE reads.
        objects[3] = zzagj.zza(stringType, "", stringType, "");
        return zzE(zzf, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzaka.class);
  }
}
