package org.welnetra.services.cu;

/**
 * Service that reaches the control units of every type: each unit is named by its type and its
 * id, and is created, found, destroyed, asked for its state variables and given actions through
 * this service.
 */
public interface ControlUnitAdmin {

	/**
	 * @return the types of the control units known to the admin
	 */
	String[] getControlUnitTypes();

	/**
	 * Finds control units of a type.
	 *
	 * @param controlUnitType the type
	 * @param finderId the finder to use, or null for all units of the type
	 * @param arguments the finder's arguments
	 * @return the ids of the units found
	 */
	String[] findControlUnits(String controlUnitType, String finderId, Object arguments);

	/**
	 * Creates a control unit.
	 *
	 * @param controlUnitType the type
	 * @param constructorId the constructor to use
	 * @param arguments the constructor's arguments
	 * @return the id of the new unit
	 */
	String createControlUnit(String controlUnitType, String constructorId, Object arguments);

	/**
	 * Destroys a control unit.
	 *
	 * @param controlUnitType the type
	 * @param controlUnitId the unit's id
	 */
	void destroyControlUnit(String controlUnitType, String controlUnitId);

	/**
	 * Runs an action of a control unit.
	 *
	 * @param controlUnitType the type
	 * @param controlUnitId the unit's id
	 * @param actionId the action
	 * @param arguments the action's arguments
	 * @return the action's result
	 */
	Object invokeAction(String controlUnitType, String controlUnitId, String actionId, Object arguments);

	/**
	 * Reads a state variable of a control unit.
	 *
	 * @param controlUnitType the type
	 * @param controlUnitId the unit's id
	 * @param stateVariableId the state variable
	 * @return its value
	 */
	Object queryStateVariable(String controlUnitType, String controlUnitId, String stateVariableId);
}
