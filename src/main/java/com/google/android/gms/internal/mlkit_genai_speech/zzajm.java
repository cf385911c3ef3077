/*
 * Defines a final type with an Object slot, ints, four strings and a zzK() result. zzb returns the
 * shared zzm, new instances, or a zzE result for code 3.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajm extends zzafm implements zzagq {
    static final zzajm zzm = new zzajm();
    private int zzb;
    private Object zze;
    private int zzf;
    private int zzk;
    private int zzd = 0;
    private String zzg = "";
    private zzafw zzh = zzK();
    private String zzi = "";
    private String zzj = "";
    private String zzl = "";

    static {
        zzafm.zzD(zzajm.class, zzm);
    }

    private zzajm() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                // The 13-entry array carries zzajk.zza at index 4, zzajl.zza at index 9 and
                // zzaky.zza at index 11, with string entries around them.
                return zzE(zzm, "", new Object[]{"", "", "", "",
                        zzajk.zza, "", "", "", "",
                        zzajl.zza, "",
                        zzaky.zza, ""});
            case 4:
                return new zzajm();
            case 5:
                return new zzajj(null);
            case 6:
                return zzm;
            case 7:
                return zzafm.zzB(zzajm.class);
            default:
                return null;
        }
    }
}
