package com.welvera.domovea.automation.commons.condition;

import com.welvera.domovea.automation.commons.enums.ConditionType;

import java.util.List;

/**
 * Implementation automation condition.
 */
public interface Condition {

	/**
	 * Return the corresponding condition to be added to the SmartHome automation. <br>
	 * @return {@link org.eclipse.smarthome.automation.Condition}
	 */
	org.eclipse.smarthome.automation.Condition getCorrespondingSmartHome();

	/**
	 * Return count.
	 * @return int
	 */
	int getConditionCount();

	/**
	 * Return UIDs to verify for validation.
	 */
	List<String> getUIDsToVerifyForValidation();

	/**
	 * Return if is the same type or is condition.
	 * @param type type to check
	 * @return boolean
	 */
	boolean isOrHasCondition(ConditionType type);
}
