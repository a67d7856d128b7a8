/*
 * Declares control of the coupler's RF filters: starting them locked to an RfFilter setting,
 * unlocking and stopping them, switching localization filters on or off, and blocking until they
 * have stopped.
 */
package com.welvera.txa100.knx.communication.coupler;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;

public interface CouplerFiltersControllerService {
	void unlockAndStopFilters();


	void startAndLockFilters(RfFilter rfFilter) throws KnxCouplerException;

	void stopLocalizationFilters() throws KnxCouplerException;

	void startLocalizationFilters() throws KnxCouplerException;

	void waitFiltersStopped() throws KnxCouplerException;


}
