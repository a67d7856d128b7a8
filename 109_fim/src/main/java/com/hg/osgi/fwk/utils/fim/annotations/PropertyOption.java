package com.hg.osgi.fwk.utils.fim.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and restricted to fields, binding a property constant to a named option with
 * persistence and registration flags.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Inherited
public @interface PropertyOption {

	/**
	 * Permits to bind a property to a property option and define if this property
	 * is persistable or not.
	 * 
	 * @return private definition name of a property option
	 */
	String name();

	boolean isPersistable();

	/**
	 * Defaults to false, so only fields that set it explicitly are treated as registration
	 * properties.
	 */
	boolean isRegistrationProperty() default false;

}
