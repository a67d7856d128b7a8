package com.zalnoren.mbs.services.fim.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a number with minimum ({@code min} field) and maximum ({@code max} field) values
 * specified as strings and optional step ({@code step} field) specified as a numeric String.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Numeric {

    /**
     * An optional minimum value of the numeric type specified as a numeric String value.
     */
    String min() default "";

    /**
     * An optional maximum value of the numeric type specified as a numeric String value.
     */
    String max() default "";

    /**
     * An optional step for the numeric type specified as a numeric String value.
     */
    String step() default "";

}
