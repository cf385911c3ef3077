/*
 * Holds two ints, a long, a string, four zzafw fields and a zzagk field; the constructor fills
 * every collection field from zzK or zzagk.zza and sets the string, and op 3 of zzb passes the
 * default instance zzm to zzE with an array naming zzel, zzen twice and the mapEntry value.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzeo extends zzafm implements zzagq {
    static final zzeo zzm;
    private int zzb;
    private int zzh;
    private int zzi;
    private long zzj;
    private zzagk zzl;
    private zzafw zzd;
    private zzafw zze;
    private zzafw zzf;
    private zzafw zzg;
    private String zzk;

    private zzeo() {
        this.zzl = zzagk.zza();
        this.zzd = zzK();
        this.zze = zzK();
        this.zzf = zzK();
        this.zzg = zzK();
        this.zzk = "";
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                zzahx stringType = zzahx.STRING;
                // Rebuilt on every op 3 call: key and value both use zzahx.STRING, each paired
                // with a string default, and the result sits in the array between the other
                // entries.
                zzagj mapEntry = zzagj.zza(stringType, "", stringType, "");
                Object[] objects = new Object[]{"", "", "", "", "", "", zzel.class, "", zzen.class, "", "", mapEntry,
                        "", zzen.class};
                return zzE(zzm,
                        "",
                        objects);
            }
            case 3: {
                return new zzeo();
            }
            case 4: {
                return new zzej((byte[]) null);
            }
            case 5: {
                return zzm;
            }
            case 6: {
                return zzeo.zzB(zzeo.class);
            }
        }
    }

    static {
        zzeo.zzD(zzeo.class, zzm = new zzeo());
    }
}
