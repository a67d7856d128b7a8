package com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to specify a human readable command class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface HumanReadableName {
	// Display name for the command class, readable at runtime through reflection.
	public String value();
}
