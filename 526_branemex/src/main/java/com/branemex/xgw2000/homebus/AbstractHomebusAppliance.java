package com.branemex.xgw2000.homebus;

import java.util.Locale;

/**
 * An appliance on the home bus as its bus driver sees it: indexed keys (fields, each with an id, a
 * raw and a shown value, a name and an enabled flag) and indexed actions (an id, a name and an
 * enabled flag). Names and shown values are given in a locale, or the driver's own for null.
 */
public abstract class AbstractHomebusAppliance {

	/** @return the time (ms) the appliance's data last changed */
	public abstract long getLastModified();

	/**
	 * Key indexes run from 0 to getKeysCount() - 1; the key getters and isFieldEnabled take such
	 * an index.
	 */
	public abstract int getKeysCount();

	public abstract String getKeyId(int index, Locale locale);

	public abstract Object getKeyRawValue(int index, Locale locale);

	public abstract String getKeyName(int index, Locale locale);

	public abstract Object getKeyValue(int index, Locale locale);

	public abstract boolean isFieldEnabled(int index);

	/**
	 * Action indexes run from 0 to getActionsCount() - 1; the action getters and isActionEnabled
	 * take such an index.
	 */
	public abstract int getActionsCount();

	public abstract String getActionId(int index, Locale locale);

	public abstract String getActionName(int index, Locale locale);

	public abstract boolean isActionEnabled(int index);
}
