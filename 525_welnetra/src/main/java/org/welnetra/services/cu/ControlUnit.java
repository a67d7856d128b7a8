package org.welnetra.services.cu;

/**
 * A control unit: a thing of a type, named by an id, with state variables that can be read and
 * actions that can be run.
 */
public interface ControlUnit {

	/** @return the unit's id */
	String getId();

	/** @return the unit's type */
	String getType();

	/** @return the value of the state variable <code>stateVariableID</code> */
	Object queryStateVariable(String stateVariableID);

	/** Runs the action <code>actionID</code> with <code>argument</code>; returns its result. */
	Object invokeAction(String actionID, Object argument) throws Exception;
}
