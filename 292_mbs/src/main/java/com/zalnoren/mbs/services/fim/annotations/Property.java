package com.zalnoren.mbs.services.fim.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a property. The field value is the property name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    
    /**
     * The property type classes.
     */
    Class<?>[] type() default {Void.class};

    /**
     * Specifies the access level of the property.
     */
    String access() default "RE";

}
