// Stand-in for the DDS middleware API, not served: copies QoS holders field by field (get_qos/set_qos).
package com.lornevex.dds.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/** Copies the public fields of a QoS holder into another, nested policies included. */
public final class QosCopy {
    private QosCopy() { }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void copy(Object dst, Object src) {
        try {
            for (Field f : src.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v = f.get(src);
                Class<?> t = f.getType();
                if (v == null || t.isPrimitive() || t.isEnum() || v instanceof String || v instanceof Number
                        || v instanceof Boolean || t == Object.class) {
                    f.set(dst, v);
                } else if (v instanceof Collection) {
                    Collection c = (Collection) f.get(dst);
                    c.clear();
                    c.addAll((Collection) v);
                } else {
                    copy(f.get(dst), v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
