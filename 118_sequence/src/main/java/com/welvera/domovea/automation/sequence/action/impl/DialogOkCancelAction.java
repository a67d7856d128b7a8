/*
 * A notification dialog with OK and Cancel answers, naming the operation
 * "executeDialogOkCancelAction" and building its modules through the base class with the flag set
 * to true.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;

import java.util.List;
import java.util.Map;

public class DialogOkCancelAction extends AbstractNotificationWithAnswerAction {

	/**
	 * Operation name handed to the base class through getOperation.
	 */
	public static final String METHOD_TO_CALL = "executeDialogOkCancelAction";

	public DialogOkCancelAction(ActionDescriptor descriptor, AutomationRegistry registry, int levelNesting,
			String automationUID) {
		super(descriptor, ActionType.DIALOG_OK_CANCEL, registry, levelNesting, automationUID);
	}

	public Map<Category, List<?>> getCorrespondingSmartHome() {
		// Passes true, where the single-OK dialog passes false.
		return getCorrespondingSmartHome(true);
	}

	@Override
	protected String getOperation() {
		return METHOD_TO_CALL;
	}

}
