package com.hg.osgi.fwk.utils.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the functional item UID a service type is published under, and the prefix of its operation ids in the
 * REST API description.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SwaggerUID {
	/** @return the functional item UID */
	String value();

	/** @return the prefix of the operation ids */
	String prefixOperationId();
}
