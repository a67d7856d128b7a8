package com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation interface that specifies to which command class does this class relates
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CommandClass {
	// The command class id the annotated type handles; kept at runtime so it can be read by
	// reflection.
	public int value();
	
}
