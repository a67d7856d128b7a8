package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of an {@code AnnotatedCommands} subclass as a console command. The command
 * is called by {@link #name()} (the method name when empty) or by any of its {@link #aliases()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

	/** The command name; empty means the name of the method. */
	String name() default "";

	/** Other names the command can be called by. */
	String[] aliases() default {};

	/** The help text of the command. */
	String description();
}
