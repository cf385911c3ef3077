/*
 * Holds only a segments_ list from zzK(); zzb gives zzE's result, a new instance, a
 * SegmentListBuilder, the default or zzB's result, and ResultPayload names SegmentList.class.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SegmentList extends zzafm implements zzagq {
    static final SegmentList DEFAULT_INSTANCE = new SegmentList();
    private zzafw segments_;

    static {
        zzafm.zzD(SegmentList.class, DEFAULT_INSTANCE);
    }

    private SegmentList() {
        this.segments_ = zzK();
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // methodInt 0, 1 and above 6 return null; e.g. method 3 gives methodInt 2 and the zzE
        // branch.
        if (methodInt == 2) {
            return zzE(DEFAULT_INSTANCE, "", new Object[]{""});
        }
        if (methodInt == 3) {
            return new SegmentList();
        } else if (methodInt == 4) {
            return new SegmentListBuilder(null);
        } else {
            if (methodInt == 5) {
                return DEFAULT_INSTANCE;
            }
            if (methodInt != 6) {
                return null;
            }
            return zzafm.zzB(SegmentList.class);
        }
    }
}
