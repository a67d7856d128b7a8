// Stand-in for the DDS middleware API, not served: copies samples between writers and readers.
package com.lornevex.dds.util;

import com.lornevex.dds.infrastructure.Copyable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Copies samples: through Copyable where the type has it, else field by field (public fields, nested Copyable values copied too). */
public final class SampleCopy {
    private SampleCopy() { }

    /** @return a new sample of the same class holding the values of src */
    public static Object copy(Object src) {
        try {
            Object dst = src.getClass().newInstance();
            return into(dst, src);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("sample type needs a public no-argument constructor: "
                    + src.getClass().getName(), e);
        }
    }

    /** Copies the values of src into dst; @return dst */
    public static Object into(Object dst, Object src) {
        if (dst instanceof Copyable) {
            ((Copyable) dst).copy_from(src);
            return dst;
        }
        try {
            for (Field f : src.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    Object v = f.get(src);
                    // a nested sequence or struct gets its own copy, so the writer may reuse its sample
                    f.set(dst, v instanceof Copyable ? copy(v) : v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return dst;
    }
}
