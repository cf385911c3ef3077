/*
 * Message type whose one field is a zzafw started from zzK(). The dispatch method returns the
 * shared zzd instance, a zzakt builder, a new instance, or zzE's schema result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzakx extends zzafm implements zzagq {
  static final zzakx zzd = new zzakx();
  private zzafw zzb = zzK();

  static {
    zzafm.zzD(zzakx.class, zzd);
  }
  
  private zzakx() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzd;
      case 4:
        return new zzakt(null);
      case 3:
        return new zzakx();
      case 2:
        Object[] objects = new Object[2];
        objects[0] = "";
        // The zzakv class is the second array entry zzE receives, after one plain entry.
        objects[1] = zzakv.class;
        return zzE(zzd, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzakx.class);
  }

}
