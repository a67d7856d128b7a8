package com.hg.osgi.fwk.utils.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The types a method returns, outermost first (e.g. {@code List.class, String.class}), for the REST API
 * description where the declared return type does not tell them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwaggerReturnTypes {
	/** @return the returned types, outermost first */
	Class<?>[] value();
}
