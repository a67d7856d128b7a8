package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter of a {@link Command} method as a positional argument. Arguments take the
 * command line words that are not options, in the order of the parameters; an array (or varargs)
 * argument takes all the remaining words.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {

	/** The help text of the argument. */
	String description();

	/** Whether the command fails when the argument is missing. */
	boolean required() default true;
}
