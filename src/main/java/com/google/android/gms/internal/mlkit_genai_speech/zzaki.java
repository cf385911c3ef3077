/*
 * Message type with an int and one String field, whose shared instance is registered when the
 * class loads. The zzb method answers method-id requests with that instance, a zzakh builder, a
 * new instance or zzE's schema result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaki extends zzafm implements zzagq {
  static final zzaki zze = new zzaki();
  private int zzb;
  private String zzd = "";

  static {
    zzafm.zzD(zzaki.class, zze);
  }
  
  private zzaki() {}
  
  @Override
  protected final Object zzb(int methodId, Object arg, Object extra) {
    // Dispatches on the generated-message method id.
    switch (methodId - 1) {
      default:
        return null;
      case 5:
        return zze;
      case 4:
        // The null argument only selects the byte[] constructor, which passes zze to the zzafg
        // superclass.
        return new zzakh(null);
      case 3:
        return new zzaki();
      case 2:
        Object[] objects = new Object[2];
        objects[0] = "";
        objects[1] = "";
        return zzE(zze, "", objects);
      case 6:
        break;
    } 
    return zzafm.zzB(zzaki.class);
  }

}
