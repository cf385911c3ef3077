/*
 * Defines a small value type with an int, one string and a byte flag. Its static instance zzg is
 * built and registered with zzafm.zzD when the class loads, and zzaoj's zzb names this class in
 * its zzE array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaol extends zzafj implements zzagq {
    static final zzaol zzg;
    private int zzd;
    private String zze;
    private byte zzf;

    static {
        zzg = new zzaol();
        zzafm.zzD(zzaol.class, zzg);
    }

    private zzaol() {
        this.zzf = (byte) 2;
        this.zze = "";
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.zzf);
            case 2:
                return zzE(zzg, "", new Object[]{"", ""});
            case 3:
                return new zzaol();
            case 4:
                return new zzaok(null);
            case 5:
                return zzg;
            case 6:
                return zzB(zzaol.class);
            default:
                // zzf moves from its initial 2 to 0 for a null obj, or to 1 otherwise.
                this.zzf = obj == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
