package com.hg.osgi.fwk.services.applicationcapability;

/**
 * A capability an application offers to a role, as its application file lists it.
 */
public class Capability {

	private String name;

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Just the name, so a list of capabilities prints as a list of names.
		return name;
	}
}
