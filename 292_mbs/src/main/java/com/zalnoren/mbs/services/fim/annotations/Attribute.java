package com.zalnoren.mbs.services.fim.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the annotated type, field or method with a {@code name}/{@code value} metadata pair.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Attribute {

    /**
     * Specifies the metadata attribute name.
     */
    String name();

    /**
     * Specifies the metadata value.
     */
    String value();
    
}
