// Stand-in (stubs/): base of the speech SDK's generated messages, whose runtime is not in the tree.
// Written from its callers: each message answers the numbered operations of zzb (1 memoized flag,
// 3 message info, 4 new instance, 5 new builder, 6 default instance, 7 parser); no wire format.
package com.google.android.gms.internal.mlkit_genai_speech;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class zzafm {
    private static final Map<Class<?>, zzafm> defaults = new ConcurrentHashMap<>();

    protected abstract Object zzb(int op, Object arg0, Object arg1);

    protected static <T extends zzafm> void zzD(Class<T> type, T instance) {
        defaults.put(type, instance);
    }

    /** The message info: the runtime here keeps it as given. */
    protected static Object zzE(zzafm defaultInstance, String info, Object[] objects) {
        return new Object[] {defaultInstance, info, objects};
    }

    /** The parser of a message type: here, its default instance. */
    protected static Object zzB(Class<?> type) {
        return defaults.get(type);
    }

    /** Registers an extension of a container message; the runtime here keeps nothing. */
    protected static Object zzF(zzafm container, Object defaultValue, zzafm messageDefault, Object enums,
            int number, zzahx type, Class<?> singularType) {
        return new Object[] {container, number, type, singularType};
    }

    protected static zzafw zzK() { return new zzafw(); }
    protected static zzafu zzH() { return new zzafu(); }
    protected static zzaft zzJ() { return new zzaft(); }
    protected static zzafv zzI() { return new zzafv(); }

    /** A new builder of this message type. */
    public final zzafg zzy() {
        return (zzafg) zzb(5, null, null);
    }

    /** A fresh mutable instance holding this message's fields. */
    final zzafm copy() {
        zzafm out = (zzafm) zzb(4, null, null);
        for (Class<?> c = getClass(); c != zzafm.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    f.set(out, f.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }
}
