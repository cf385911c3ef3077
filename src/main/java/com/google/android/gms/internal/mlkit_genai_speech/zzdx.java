/*
 * Holds three booleans, an int and a zzafu field; callers get a zzdw from zza, which comes from
 * the inherited zzy on the default instance zzi, and zzdw.zza reaches zzc, which stores zzd and
 * marks bit 0 of zzb.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdx extends zzafm implements zzagq {
    static final zzdx zzi;
    private int zzb;
    private boolean zze;
    private boolean zzf;
    private int zzh;
    private boolean zzd;
    private zzafu zzg;

    private zzdx() {
        this.zzg = zzH();
    }

    public static zzdw zza() {
        return (zzdw) zzi.zzy();
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", "", "", "", zzaip.zza(), "", zzajb.zzb()};
                return zzE(zzi,
                        "",
                        objects);
            }
            case 3: {
                return new zzdx();
            }
            case 4: {
                return new zzdw((byte[]) null);
            }
            case 5: {
                return zzi;
            }
            case 6: {
                return zzdx.zzB(zzdx.class);
            }
        }
    }

    final void zzc(boolean b) {
        // Sets bit 0 of zzb whenever zzd is written: zzb 0 becomes 1, and a second call leaves it
        // at 1 whether b is true or false.
        this.zzb |= 1;
        this.zzd = b;
    }

    static {
        zzdx.zzD(zzdx.class, zzi = new zzdx());
    }
}
