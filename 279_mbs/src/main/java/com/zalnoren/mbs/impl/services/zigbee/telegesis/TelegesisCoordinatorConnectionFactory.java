/*
 * Builds a TelegesisCoordinatorConnection from the bundle context, log, dispatcher and tracker
 * given at construction, plus the manager passed to setManager.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

public class TelegesisCoordinatorConnectionFactory implements
		CoordinatorConnectionFactory {
	
	BundleContext bc;
	Log log;
	TelegesisCoordinatorConnectionManager ccMan;
	ZigBeeEventsDispatcher driverEventsDispatcher;
	BasicTracker sTracker;
	
	public TelegesisCoordinatorConnectionFactory(BundleContext bc, Log log,
			ZigBeeEventsDispatcher driverEventsDispatcher, BasicTracker sTracker) {
		this.bc = bc;
		this.log = log;
		this.driverEventsDispatcher = driverEventsDispatcher;
		this.sTracker = sTracker;
	}
	
	public void setManager(TelegesisCoordinatorConnectionManager ccMan){
		this.ccMan = ccMan;
	}
	
	/**
	 * setManager must be called first, or the connection receives a null manager; each call
	 * creates a new connection with the fixed name "ZigBee Telegesis".
	 */
	public CoordinatorConnectionAccess createCoordinatorConnection(
			Dictionary properties) throws ZigBeeException {
		return new TelegesisCoordinatorConnection(properties, bc, log, sTracker, ccMan, driverEventsDispatcher, "ZigBee Telegesis");
	}
}
