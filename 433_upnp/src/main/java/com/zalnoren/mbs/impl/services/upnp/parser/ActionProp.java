package com.zalnoren.mbs.impl.services.upnp.parser;

/**
 * This is a structure that holds all properties for an action.
 *
 */

public class ActionProp {

	// Holds the name of this action.
	public String name = "";

	// Holdes the list of all arguments.
	public ArgumentProp[] arguments = {};
}
// END OF ActionProp.java
