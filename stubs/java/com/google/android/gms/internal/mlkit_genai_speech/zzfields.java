// Stand-in (stubs/): base of the request messages of the speech SDK that the tree lacks: each keeps
// its fields by name, and its builder sets them (see zzafm, zzafg).
package com.google.android.gms.internal.mlkit_genai_speech;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class zzfields extends zzafm implements zzagq {
    final Map<String, Object> fields = new LinkedHashMap<>();

    @Override
    protected Object zzb(int op, Object arg0, Object arg1) {
        if (op != 4) return null;
        try {
            java.lang.reflect.Constructor<? extends zzfields> c = getClass().getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract static class Builder<B extends Builder<B>> extends zzafg implements zzagq {
        protected Builder(zzfields empty) {
            super(empty);
        }

        @SuppressWarnings("unchecked")
        protected final B set(String name, Object value) {
            zzk();
            ((zzfields) zza).fields.put(name, value);
            return (B) this;
        }
    }
}
