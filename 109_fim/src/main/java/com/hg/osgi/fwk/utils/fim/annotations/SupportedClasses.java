package com.hg.osgi.fwk.utils.fim.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime from type declarations; both members lack defaults, so every use must list value
 * and implementations.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedClasses {
	Class<?>[] value();
	
	/**
	 * Hack to indicate the prototype on other implementations of the same entity.
	 * @return Implementations classes
	 */
	Class<?>[] implementations();
}
