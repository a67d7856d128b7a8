/*
 * Drives coupler discovery through start and stop of listening, reset, waiting, stopping and
 * finishing calls. It returns the discovered couplers, each paired with an IndividualAddress.
 */
package com.welvera.txa100.easy.knx.rf;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.model.Coupler;

import java.util.Collection;
import java.util.Map;

public interface CouplerDiscovererEventHandler {
	
	public void startListening();
	
	public void stopListening();
	
	public void reset();
	
	public void waitCouplerDiscoveryFinishes();
	
	public void stopCouplerDiscovery();
	
	public Collection<Map.Entry<Coupler, IndividualAddress>> getDiscoveredCouplers();

	public void finishCouplerDiscovery();
}
