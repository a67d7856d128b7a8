// Stand-in for the framework's variant of the OSGi mobile UserPromptCondition (org.osgi.util.mobile), which has a
// nested UserPromptConditionFactory interface that no served OSGi jar has.
package org.osgi.util.mobile;

import org.osgi.framework.Bundle;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.condpermadmin.ConditionInfo;

/**
 * Condition that asks the user before a permission is granted; the conditions themselves are
 * created by the installed {@link UserPromptConditionFactory}.
 */
public class UserPromptCondition {

	/** The implementation's factory; none until an implementation installs itself. */
	static UserPromptConditionFactory factory;

	private UserPromptCondition() {
	}

	/**
	 * Creates the condition for a bundle from its condition info, whose four arguments are the
	 * levels, the default level, the catalog name and the message.
	 *
	 * @param bundle the bundle the condition is for
	 * @param conditionInfo the condition info
	 * @return the condition, {@link Condition#FALSE} while no implementation is installed
	 */
	public static Condition getCondition(Bundle bundle, ConditionInfo conditionInfo) {
		String[] args = conditionInfo.getArgs();
		if (args.length != 4) {
			throw new IllegalArgumentException("args.length==" + args.length + " (should be 4)");
		}
		UserPromptConditionFactory f = factory;
		if (f == null) {
			return Condition.FALSE;
		}
		return f.getInstance(bundle, args[0], args[1], args[2], args[3]);
	}

	/**
	 * Creates the user prompt conditions of an implementation.
	 */
	public interface UserPromptConditionFactory {

		/**
		 * @return the condition for the bundle with the given levels, default level, catalog and message
		 */
		Condition getInstance(Bundle bundle, String levels, String defaultLevel, String catalogName, String message);
	}
}
