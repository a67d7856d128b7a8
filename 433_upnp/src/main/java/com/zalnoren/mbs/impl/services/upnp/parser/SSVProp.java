package com.zalnoren.mbs.impl.services.upnp.parser;

import com.zalnoren.util.pool.ObjectCreator;

import java.util.List;

/**
 * This is a structure that holds the properties for a state variable.
 *
 */

public class SSVProp implements ObjectCreator {
	
	// Determines if that ssv should generate events.
	public boolean genEvents = true;
	
	// Specifies the type of the variable.
	public String upnptype = null;

	// Name of the state variable 
	public String name = "";
	
	// Current value of that ssv.
	public Object currentValue;

	// Default value.
	public Object defaultValue;
	
	// ssv type code
	public int type;
	
	// ssv range info (if present)
	public boolean ranged = false;
	
	// UPnP attribute informing that if a ssv is restricted to a set of values
	public boolean restricted = false;

	// Holds the list of all possible values for that ssv.
	public List values = null;
	
	//ssv range max
	public Number max = null;
	
	//ssv range min
	public Number min = null;
	
	//ssv range step
	public Number step = null;
	
	/**
	 * String forms kept next to the parsed min, max and step Numbers.
	 */
	public String xmin = null;
	public String xmax = null;
	public String xstep = null;
	
	/**
	 * Factory used by an object pool. Each call returns a fresh SSVProp with the field defaults,
	 * so a reused instance is not reset by this method.
	 */
	public Object getInstance(){
		return new SSVProp();
	}
}
// END OF SSVProp.java
