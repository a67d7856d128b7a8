/*
 * Adds a persisted external identifier and its source enum to a functional item, both declared as
 * registration properties through PropertyOption. Each setter checks write permission first, then
 * ignores null or unchanged values. Only a real change updates the field and reports it through
 * propertyChanged with the old value. Because the setters skip null, resetExternalId is the way to
 * clear both fields.
 */
package com.welvera.domovea.utils.services.impl;

import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.FunctionalItemWithExternalId;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public abstract class AbstractExtendedFunctionalItemWithExternalId
	extends AbstractExtendedFunctionalItemWithFlags
	implements FunctionalItemWithExternalId {

	@PropertyOption(name = "externalId", isPersistable = true, isRegistrationProperty = true)
	protected String externalId;

	@PropertyOption(name = "externalSourceId", isPersistable = true, isRegistrationProperty = true)
	protected ExternalSourceEnum externalSourceId;

	protected AbstractExtendedFunctionalItemWithExternalId(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String newExternalId) {
		logInfo("setExternalId({})", newExternalId);
		checkFIPermission("EXTENDED_FI_PERM", "WRITE");

		// Null is skipped, so this setter cannot clear the id; e.g. with current "A", setting "A"
		// fires nothing, while setting "B" fires one change from "A" to "B".
		if (newExternalId != null && !newExternalId.equals(this.externalId)) {
			String oldValue = this.externalId;
			this.externalId = newExternalId;
			propertyChanged("externalId", externalId, oldValue, false);
		}
	}

	public ExternalSourceEnum getExternalSourceId() {
		return externalSourceId;
	}

	public void setExternalSourceId(ExternalSourceEnum newExternalSourceId) {
		logInfo("setExternalSourceId({})", newExternalSourceId);
		checkFIPermission("EXTENDED_FI_PERM", "WRITE");

		if (newExternalSourceId != null && !newExternalSourceId.equals(this.externalSourceId)) {
			ExternalSourceEnum oldValue = this.externalSourceId;
			this.externalSourceId = newExternalSourceId;
			propertyChanged("externalSourceId", externalSourceId, oldValue, false);
		}
	}

	public void resetExternalId() {
		logInfo("resetExternalId()");
		checkFIPermission("EXTENDED_FI_PERM", "WRITE");

		// The source is cleared before the id, and each field fires a change only if it was set,
		// so resetting an already empty item fires nothing.
		if (externalSourceId != null) {
			ExternalSourceEnum oldValue = this.externalSourceId;
			this.externalSourceId = null;
			propertyChanged("externalSourceId", externalSourceId, oldValue, false);
		}
		
		if (externalId != null) {
			String oldValue = this.externalId;
			this.externalId = null;
			propertyChanged("externalId", externalId, oldValue, false);
		}
	}
}
