/*
 * Runtime-retained, type-level annotation holding a single int, so it can be read by reflection
 * from annotated classes.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MinVersion {
	public int value();
}
