/*
 * Message type holding an int and two String fields. The zzb method returns the shared instance
 * for method id 6, a new zzakc builder for 5, a new empty instance for 4, and zzE's result for 3.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakd extends zzafm implements zzagq {
  static final zzakd zzf = new zzakd();
  private int zzb;
  private String zzd = "";
  private String zze = "";

  static {
    zzafm.zzD(zzakd.class, zzf);
  }
  
  private zzakd() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      // Method id 1 or 2 lands here and returns null, while id 7 reaches the zzafm.zzB call below.
      default:
        return null;
      case 5:
        return zzf;
      case 4:
        return new zzakc(null);
      case 3:
        return new zzakd();
      case 2:
        Object[] objects = new Object[3];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        return zzE(zzf, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzakd.class);
  }

}
