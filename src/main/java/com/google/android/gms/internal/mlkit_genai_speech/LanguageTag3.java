/*
 * Holds languageCode_, starting at zzaek.zza, and languageName_; through zzb it supplies zzE's
 * result for the default instance, a new instance, a LanguageTagBuilder3, the default itself or
 * zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class LanguageTag3 extends zzafm implements zzagq {
    static final LanguageTag3 DEFAULT_INSTANCE = new LanguageTag3();
    private int bitField0_;
    private zzaek languageCode_ = zzaek.zza;
    private String languageName_ = "";

    static {
        // Runs after DEFAULT_INSTANCE is built, since static members initialize in textual order,
        // so zzD receives a non-null instance.
        zzafm.zzD(LanguageTag3.class, DEFAULT_INSTANCE);
    }

    private LanguageTag3() {
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // method 1 (methodInt 0) returns null at once; methodInt 1 and anything above 6 reach the
        // final null.
        if (methodInt != 0) {
            if (methodInt == 2) {
                return zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            } else if (methodInt == 3) {
                return new LanguageTag3();
            } else {
                if (methodInt == 4) {
                    return new LanguageTagBuilder3(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(LanguageTag3.class);
            }
        } else {
            return null;
        }
    }
}
