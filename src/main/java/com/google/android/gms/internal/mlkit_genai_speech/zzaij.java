/*
 * Defines a final type with many defaulted fields, including its own zzH() result in zzg. Its only
 * instances are the shared zzu and the fresh ones zzb returns for code 4. zzb answers integer
 * codes, and for code 3 it assembles a 23-entry array that it passes with zzu to zzE.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaij extends zzafm implements zzagq {
    static final zzaij zzu = new zzaij();
    private int zzb;
    private Object zze;
    private zzaie zzf;
    private int zzh;
    private int zzi;
    private boolean zzj;
    private boolean zzp;
    private float zzq;
    private boolean zzr;
    private float zzs;
    private boolean zzt;
    private int zzd = 0;
    private zzafu zzg = zzH();
    private float zzk = 1.0f;
    private boolean zzl = true;
    private boolean zzm = true;
    private int zzn = 1;
    private int zzo = 1;

    static {
        // Runs after zzu is assigned, since static initializers execute in textual order.
        zzafm.zzD(zzaij.class, zzu);
    }

    private zzaij() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3: {
                Object[] objects = new Object[23];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                objects[3] = "";
                objects[4] = "";
                // One zzaif.zza reference is read once and placed at indexes 5, 10 and 19, while
                // zzaih.zza and zzaig.zza take indexes 12 and 14; inserting or removing an entry
                // shifts every position after it.
                zzafs verifier = zzaif.zza;
                objects[5] = verifier;
                objects[6] = "";
                objects[7] = "";
                objects[8] = "";
                objects[9] = "";
                objects[10] = verifier;
                objects[11] = "";
                objects[12] = zzaih.zza;
                objects[13] = "";
                objects[14] = zzaig.zza;
                objects[15] = "";
                objects[16] = "";
                objects[17] = "";
                objects[18] = "";
                objects[19] = verifier;
                objects[20] = "";
                objects[21] = "";
                objects[22] = "";
                return zzE(zzu, "", objects);
            }
            case 4:
                return new zzaij();
            case 5:
                return new zzaii(null);
            case 6:
                return zzu;
            case 7:
                return zzafm.zzB(zzaij.class);
            default:
                return null;
        }
    }
}
