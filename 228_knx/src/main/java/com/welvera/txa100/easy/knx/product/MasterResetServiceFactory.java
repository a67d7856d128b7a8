/*
 * Gives a collection of reset services and, separately, the RF secure one, typed
 * MasterResetServiceRFSEC.
 */
package com.welvera.txa100.easy.knx.product;

import java.util.Collection;

public interface MasterResetServiceFactory {
	public Collection<MasterResetService> getMasterResetServices();
	public MasterResetServiceRFSEC getRfMasterResetService();
}
