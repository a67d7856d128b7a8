package com.zalnoren.mbs.services.automation.items;

/**
 * Constants of the automation admins' events.
 */
public interface AutomationConstants {

	/** The kind of a module type, as its admin reports it. */
	enum Category {
		/**
		 * One value for each kind; the admin lists each kind with its own getter: getTriggers,
		 * getConditions and getActions.
		 */
		TRIGGER, CONDITION, ACTION
	}
}
