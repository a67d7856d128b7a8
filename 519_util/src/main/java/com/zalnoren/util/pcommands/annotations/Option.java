package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter of a {@link Command} method as an option, given on the command line as
 * {@code -name}. A boolean option is a flag; any other option takes the following word as its
 * value, and array, collection and map options take all the following words up to the next option.
 * {@link #def()} gives the value(s) used when the option is not given; {@code "<nil>"} means null.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Option {

	/** The option name, written after a '-' on the command line. */
	String name();

	/** The default value(s), used when the option is not given. */
	String[] def();

	/** The help text of the option. */
	String description();
}
