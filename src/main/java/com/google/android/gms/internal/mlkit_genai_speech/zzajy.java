/*
 * Message type with an int, a String and a zzaek field. Its one shared instance is created when
 * the class loads and handed to zzafm.zzD. The zzb method then returns that instance, a builder, a
 * new instance or schema data, depending on the method id.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajy extends zzafm implements zzagq {
  static final zzajy zzf = new zzajy();
  private int zzb;
  private String zzd = "";
  private zzaek zze;

  static {
    zzafm.zzD(zzajy.class, zzf);
  }
  
  private zzajy() {
    // Fresh instances start the zzaek field at zzaek.zza instead of null.
    this.zze = zzaek.zza;
  }
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      // Method ids 1 and 2, and any id outside 1 to 7, fall into this branch and get null.
      default:
        return null;
      case 5:
        return zzf;
      case 4:
        return new zzajx(null);
      case 3:
        return new zzajy();
      case 2:
        Object[] objects = new Object[3];
        objects[0] = "";
        objects[1] = "";
        objects[2] = "";
        return zzE(zzf, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzajy.class);
  }

}
