package com.zalnoren.mbs.services.fim.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates java enum constants to provide user friendly names and values in the item metadata.
 */
@Deprecated
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface EnumConst {

    /**
     * The user friendly name of the constant.
     */
    String name();

    /**
     * The value for the user friendly constant name.
     */
    String value();

}
