package com.welvera.txa100.easy.coupler;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;

/**
 * Methods that return a cause report the coupler state after discovery or conflict handling.
 */
public interface CouplerDiscoverer {

	public CouplerConflictCauseEnum discoverCoupler() throws KnxCouplerException;
	
	/**
	 * Applies the chosen action to the last discovered conflict and returns the resulting cause.
	 */
	public CouplerConflictCauseEnum resolveConflict(CouplerConflictActionEnum action) throws KnxCouplerException;
	
	public void stopDiscovery();
	
	/**
	 * Clears discovery state; resetAndDiscoverCoupler combines this with a new discovery.
	 */
	public void reset();

	/**
	 * Find the configured coupler without create session on device.
	 * @return discovered coupler status.
	 * @throws KnxCouplerException
	 */
	public CouplerConflictCauseEnum discoverCouplerWithoutSession() throws KnxCouplerException;
	/**
	 * Return coupler discovered conflict status
	 * @Return {@link CouplerConflictCauseEnum} coupler status
	 */
	public CouplerConflictCauseEnum getCouplerStatus();
	/**
	 * Wait for conflict resolution.
	 * 
	 * @param timeOut - timeout to wait conflict resolution.
	 */
	public void waitForConflictResolution(int timeOut);
	/**
	 * Reset status and discover.
	 * @return {@link CouplerConflictCauseEnum} discovered coupler status.
	 * @throws KnxCouplerException
	 */
	public CouplerConflictCauseEnum resetAndDiscoverCoupler() throws KnxCouplerException;
}
