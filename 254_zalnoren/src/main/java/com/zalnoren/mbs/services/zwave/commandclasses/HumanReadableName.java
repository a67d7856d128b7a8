/*
 * Annotation kept at runtime on types, carrying a single string value that can be read through
 * reflection.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface HumanReadableName {
    String value();
}
