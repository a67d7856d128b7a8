package com.zalnoren.mbs.tool.zwave.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a log source.
 * The annotation can be placed at class level or at package level.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface LogSource {
    
    // Tag names for the marked class or package; empty when none are given.
    String[] tags() default {};
    
    // Descriptions for the tags, kept as a separate array with no enforced pairing.
    String[] descriptions() default {};
    
}
