package org.welnetra.services.cu.spi;

/**
 * What control units and their factories tell the control unit admin about changes.
 */
public interface CUAdminCallback {

	/** A unit appeared (1) or was removed (2). */
	void controlUnitEvent(int eventType, String controlUnitType, String controlUnitID);

	/** A state variable of a unit has a new value. */
	void stateVariableChanged(String controlUnitType, String controlUnitID, String stateVariableID, Object value);

	/** A state variable of a unit got a new value at <code>timestamp</code> (ms). */
	void stateVariableChanged(String controlUnitType, String controlUnitID, String stateVariableID, Object value,
			Long timestamp);

	/** A child unit was detached from (1) or attached to (2) a parent unit. */
	void hierarchyChanged(int eventType, String childControlUnitType, String childControlUnitID,
			String parentControlUnitType, String parentControlUnitID);
}
