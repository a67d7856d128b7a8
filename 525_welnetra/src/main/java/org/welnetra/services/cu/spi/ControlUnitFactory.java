package org.welnetra.services.cu.spi;

import org.welnetra.services.cu.ControlUnit;

/**
 * A service that keeps all control units of one type (property mbs.control.type, with
 * mbs.control.parent.type naming the type of their parents): it lists, finds, creates and destroys
 * them, reads their state variables and runs their actions.
 */
public interface ControlUnitFactory {

	/** Gives the factory the admin's callback, or null when the admin goes. */
	void setControlUnitCallback(CUAdminCallback adminCallback);

	/** @return the unit of that id, or null */
	ControlUnit getControlUnit(String controlUnitID);

	/** @return the ids of the units under the parent of that type and id */
	String[] getControlUnits(String parentControlUnitType, String parentControlUnitID);

	/** @return the ids of all units of the factory */
	String[] listControlUnits();

	/** @return the ids of the units the finder <code>finderID</code> finds for <code>arguments</code> */
	String[] findControlUnits(String finderID, Object arguments) throws Exception;

	/** @return the ids of the parents of type <code>parentControlUnitType</code> of the unit */
	String[] getParents(String childControlUnitID, String parentControlUnitType);

	/** @return the value of the unit's state variable */
	Object queryStateVariable(String controlUnitID, String stateVariableID);

	/** Runs an action of the unit; returns its result. */
	Object invokeAction(String controlUnitID, String actionID, Object arguments) throws Exception;

	/** Creates a unit with the constructor <code>constructorID</code>; returns its id. */
	String createControlUnit(String constructorID, Object arguments) throws Exception;

	/** Destroys the unit. */
	void destroyControlUnit(String controlUnitID) throws Exception;
}
