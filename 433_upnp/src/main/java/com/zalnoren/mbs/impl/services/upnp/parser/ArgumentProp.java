package com.zalnoren.mbs.impl.services.upnp.parser;

/**
 * ArgumentProp.java
 * This is a structure that holds all properties for an argument of an action.
 *
 */

public class ArgumentProp {

	// Holds the name of this argument.
	public String argumentName = "";

	// Holds the direction of this argument.
	public String direction = "";

	// Holds the state variable that is related to this argument.
	public String relatedSSVName = "";

	// Shows that this argument is the return value.
	public boolean isRetval = false;
}
// END OF ArgumentProp.java
