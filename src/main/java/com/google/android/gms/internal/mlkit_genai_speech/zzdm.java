/*
 * Holds a long, an int, a zzdb and a zzafw sequence, exposing the sequence size through zza and
 * the long through zzd; zzb serves the shared op dispatch, with op 3 giving zzE the default
 * instance zzh and an array that includes zzcz.zza.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdm extends zzafm implements zzagq {
    static final zzdm zzh;
    private int zzb;
    private long zze;
    private zzdb zzg;
    private int zzf;
    private zzafw zzd;

    private zzdm() {
        this.zzd = zzK();
    }

    public final int zza() {
        return this.zzd.size();
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", "", "", zzcz.zza, ""};
                return zzE(zzh,
                        "",
                        objects);
            }
            case 3: {
                return new zzdm();
            }
            case 4: {
                return new zzdl((byte[]) null);
            }
            case 5: {
                return zzh;
            }
            case 6: {
                return zzdm.zzB(zzdm.class);
            }
        }
    }

    public final String zzc(int n) {
        return (String) this.zzd.get(0);
    }

    /**
     * Nothing shown here assigns zze, and the constructor leaves it alone, so the default instance
     * zzh returns 0, Java's starting value for a long field.
     */
    public final long zzd() {
        return this.zze;
    }

    static {
        zzdm.zzD(zzdm.class, zzh = new zzdm());
    }
}
