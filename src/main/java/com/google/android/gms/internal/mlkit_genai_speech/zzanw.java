/*
 * Defines a value type with two ints and two fields filled by the inherited zzJ and zzI. One
 * static instance, zzg, is created and registered with zzafm.zzD when the class loads. zzb then
 * hands out that instance, fresh instances or a zzanv builder.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanw extends zzafm implements zzagq {

    static final zzanw zzg;
    private zzaft zze;
    private zzafv zzf;
    private int zzb;
    private int zzd;

    static {
        zzg = new zzanw();
        zzafm.zzD(zzanw.class, zzg);
    }

    private zzanw() {
        this.zze = zzJ();
        this.zzf = zzI();
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zzg, "", new Object[]{"", "", "", ""});
            case 3:
                return new zzanw();
            case 4:
                return new zzanv(null);
            case 5:
                return zzg;
            case 6:
                return zzB(zzanw.class);
            default:
                return null;
        }
    }
}
