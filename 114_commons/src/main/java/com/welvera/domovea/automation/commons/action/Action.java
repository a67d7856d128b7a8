/*
 * Contract for an automation action: translate itself into smart-home modules by category, count
 * the actions it stands for, list UIDs to validate, and report contained action or condition
 * types.
 */
package com.welvera.domovea.automation.commons.action;

import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.ConditionType;

import java.util.List;
import java.util.Map;

public interface Action {

	public Map<Category, List<?>> getCorrespondingSmartHome();

	public int getActionCount();

	public List<String> getUIDsToVerifyForValidation();

	public boolean isOrHasAction(ActionType actionType);

	public boolean hasCondition(ConditionType conditionType);

}
