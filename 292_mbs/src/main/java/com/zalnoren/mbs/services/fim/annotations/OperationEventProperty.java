package com.zalnoren.mbs.services.fim.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the operation event property names in the metadata. The {@code value} is required
 * and the {@code type} is optional.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OperationEventProperty {

    /**
     * An array with the operations whose events carry the annotated property.
     */
    String[] value();
    
    /**
     * Optional array with the event property type classes. If left unspecified the property is
     * considered as of {@code String} type.
     * 
     * Example:
     *     `value = {"prop1", "prop2"},
     *      type = {String.class, int.class}`
     */
    Class<?>[] type() default {String.class};

}
