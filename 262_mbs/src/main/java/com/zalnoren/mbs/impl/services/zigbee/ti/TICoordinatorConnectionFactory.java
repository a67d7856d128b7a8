/*
 * Creates one new TICoordinatorConnection per call, labelled "ZigBee TI", handing each the bundle
 * context, log, tracker and events dispatcher given to the constructor plus the manager set
 * through setManager. The fields are shared by every connection this factory creates. Connections
 * created before setManager is called receive a null manager.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

/**
 * Factory class. Creates new connections.
 */
public class TICoordinatorConnectionFactory implements CoordinatorConnectionFactory {
	BundleContext bc;
	Log log;
	CoordinatorConnectionManager ccMan;
	ZigBeeEventsDispatcher driverEventsDispatcher;
	BasicTracker sTracker;

	public TICoordinatorConnectionFactory(BundleContext bc, Log log, ZigBeeEventsDispatcher driverEventsDispatcher, BasicTracker sTracker) {
		this.bc = bc;
		this.log = log;
		this.driverEventsDispatcher = driverEventsDispatcher;
		this.sTracker = sTracker;
	}

	public void setManager(CoordinatorConnectionManager ccMan){
		this.ccMan = ccMan;
	}

	public CoordinatorConnectionAccess createCoordinatorConnection(Dictionary properties) throws ZigBeeException {
		// The properties dictionary goes to the new connection as given, and a ZigBeeException
		// from the connection constructor reaches the caller unchanged.
		return new TICoordinatorConnection(properties, bc, log, sTracker, ccMan, driverEventsDispatcher, "ZigBee TI");
	}
}
