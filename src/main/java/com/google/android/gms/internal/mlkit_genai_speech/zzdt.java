/*
 * Holds one value out of several kinds in zze, with zzd naming which kind is present, 0 in a fresh
 * instance; each typed getter casts zze only when zzd has the number it expects and otherwise
 * returns that type's default instance or 0, and zzc, zze and zzg just test the case number. zzb
 * also keeps a byte flag in zzf that op 1 reads back.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdt extends zzafj implements zzagq {
    static final zzdt zzg;
    private Object zze;
    private int zzd;
    private byte zzf;

    private zzdt() {
        this.zzd = 0;
        this.zzf = 2;
    }

    public final zzds zza() {
        if (this.zzd == 1) {
            return (zzds) this.zze;
        }
        return zzds.zza();
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                // For any op without its own case, including op 2, stores 1 in zzf when a is
                // non-null and 0 when it is null; op 1 then returns that byte, which starts at 2
                // in a new instance.
                this.zzf = a == null ? (byte) 0 : (byte) 1;
                return null;
            }
            case 0: {
                return this.zzf;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", zzds.class, zzdk.class, zzdd.class, zzdi.class, zzaqa.class};
                return zzE(zzg,
                        "",
                        objects);
            }
            case 3: {
                return new zzdt();
            }
            case 4: {
                return new zzcy((byte[]) null);
            }
            case 5: {
                return zzg;
            }
            case 6: {
                return zzdt.zzB(zzdt.class);
            }
        }
    }

    public final zzdk zzd() {
        if (this.zzd == 2) {
            return (zzdk) this.zze;
        }
        return zzdk.zzc();
    }

    public final zzdd zzf() {
        if (this.zzd == 3) {
            return (zzdd) this.zze;
        }
        return zzdd.zzd();
    }

    public final int zzh() {
        // Case 5 keeps a boxed Integer that is unboxed here: zzd 5 with zze holding 7 returns 7,
        // while zzd 2 returns 0 without touching zze.
        if (this.zzd == 5) {
            return (Integer) this.zze;
        }
        return 0;
    }

    public final zzaqa zzi() {
        if (this.zzd == 6) {
            return (zzaqa) this.zze;
        }
        return zzaqa.zze();
    }

    public static zzdt zzj() {
        return zzg;
    }

    public final boolean zzc() {
        return this.zzd == 2;
    }

    public final boolean zze() {
        return this.zzd == 3;
    }

    public final boolean zzg() {
        return this.zzd == 5;
    }

    static {
        zzdt.zzD(zzdt.class, zzg = new zzdt());
    }
}
