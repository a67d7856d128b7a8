/*
 * Adds a persisted externalAccess boolean, declared as a registration property, to a named
 * functional item, with a setter guarded by a write permission check.
 */
package com.welvera.domovea.utils.services.impl;

import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.FunctionalItemWithFlags;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public abstract class AbstractExtendedFunctionalItemWithFlags
	extends AbstractExtendedFunctionalItemWithName
	implements FunctionalItemWithFlags {

	@PropertyOption(name = "externalAccess", isPersistable = true, isRegistrationProperty = true)
	private boolean externalAccess;

	protected AbstractExtendedFunctionalItemWithFlags(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	public boolean getExternalAccess() {
		return externalAccess;
	}

	public void setExternalAccess(boolean allowExternalAccess) {
		logDebug("setExternalAccess({})", allowExternalAccess);

		checkFIPermission("EXTENDED_FI_PERM", "WRITE");

		// Unlike the external id setters, there is no equality test here, so every call that
		// passes the permission check fires propertyChanged, even when the value is unchanged.
		boolean oldValue = this.externalAccess;
		this.externalAccess = allowExternalAccess;
		propertyChanged("externalAccess", externalAccess, oldValue, true);
	}
}
