/*
 * A notification dialog with a single OK answer, naming the operation "executeDialogOkAction" and
 * building its modules through the base class with the flag set to false.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;

import java.util.List;
import java.util.Map;

public class DialogOkAction extends AbstractNotificationWithAnswerAction {

	/**
	 * Operation name handed to the base class through getOperation.
	 */
	public static final String METHOD_TO_CALL = "executeDialogOkAction";

	public DialogOkAction(ActionDescriptor descriptor, AutomationRegistry registry, int levelNesting,
			String automationUID) {
		super(descriptor, ActionType.DIALOG_OK, registry, levelNesting, automationUID);
	}

	public Map<Category, List<?>> getCorrespondingSmartHome() {
		// Passes false, where the OK/Cancel dialog passes true.
		return getCorrespondingSmartHome(false);
	}

	@Override
	protected String getOperation() {
		return METHOD_TO_CALL;
	}

}
