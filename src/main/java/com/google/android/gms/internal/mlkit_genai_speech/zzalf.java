/*
 * Message type with an Object field, an int zzd starting at 0, another int and a zzalh message.
 * The dispatch method returns the shared zzg instance, a zzale builder, a new instance, or zzE's
 * result for a six-entry array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzalf extends zzafm implements zzagq {
  static final zzalf zzg = new zzalf();
  private Object zze;
  private int zzd = 0;
  private int zzb;
  private zzalh zzf;

  static {
    zzafm.zzD(zzalf.class, zzg);
  }
  
  private zzalf() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zzg;
      case 4:
        return new zzale(null);
      case 3:
        return new zzalf();
      case 2:
        Object[] objects = new Object[6];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        // Indexes 3 and 4 hold the zzala and zzald classes, so zzE receives both class references
        // beside the plain entries, linking zzalf's schema to those two types.
        objects[3] = zzala.class;
        objects[4] = zzald.class;
        objects[5] = "";
        return zzE(zzg, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzalf.class);
  }

}
