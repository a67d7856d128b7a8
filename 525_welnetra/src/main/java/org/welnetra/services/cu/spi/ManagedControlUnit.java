package org.welnetra.services.cu.spi;

import org.welnetra.services.cu.ControlUnit;

/**
 * A control unit registered as a service on its own (properties mbs.control.id, mbs.control.type,
 * mbs.control.version); the control unit admin hands it its callback.
 */
public interface ManagedControlUnit extends ControlUnit {

	/** Gives the unit the admin's callback, or null when the admin goes. */
	void setControlUnitCallback(CUAdminCallback adminCallback);
}
