package com.zalnoren.mbs.services.metatype.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Metatype annotations for configuration interfaces: {@link OCD} describes the interface as an
 * object class definition, {@link AD} describes each of its methods as an attribute. The
 * interface's values are read through {@link Configurable}.
 */
public interface Meta {

    /** The attribute types. */
    enum Type {
        String, Long, Integer, Boolean, Password
    }

    /** Describes a configuration interface. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface OCD {
        /** The PID; empty means the interface's name. */
        String id() default "";

        /**
         * Annotation elements cannot default to null, so the empty string stands for "not given"
         * here and in the other String elements.
         */
        String name() default "";

        String description() default "";

        /** True for a factory configuration. */
        boolean factory() default false;
    }

    /** Describes one attribute, a method of the configuration interface. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface AD {
        /** The attribute's key; empty means the method's name. */
        String id() default "";

        String name() default "";

        String description() default "";

        /** The type; String unless given. */
        Type type() default Type.String;

        /** 0 for one value, more for an array or list of at most that many values. */
        int cardinality() default 0;

        /** The default value; empty means none. */
        String deflt() default "";

        String min() default "";

        String max() default "";

        /**
         * Every attribute is required unless it says otherwise.
         */
        boolean required() default true;

        String[] optionLabels() default {};

        String[] optionValues() default {};
    }
}
