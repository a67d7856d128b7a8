/*
 * Keeps one home device's CoordinatorConnection current by tracking OSGi CoordinatorConnection
 * services and accepting only the service whose "panServicePid" equals the pid read from the
 * device's connection at construction. The constructor seeds the field with that connection, so
 * the getters work even before open(). addingService and modifiedService swap in the matching
 * service, and removedService clears it. After a removal, both getters throw IOException until a
 * matching service is added again. open and close are guarded by a flag, and every state change
 * runs synchronized.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class CoordinatorConnectionTracker implements ServiceTrackerCustomizer {
	private boolean opened;

	private final BundleContext bc;
	private final ServiceTracker tracker;
	
	private final Object connectionPid;
	/**
	 * Becomes null only after the matching service is removed; it stays null until addingService
	 * or modifiedService sees a match again.
	 */
	private volatile CoordinatorConnection coordinatorConnection;

	public CoordinatorConnectionTracker(HomeDeviceSpiAccess zbHomeDevice, BundleContext bc) {
		this.bc = bc;
		
		coordinatorConnection = zbHomeDevice.getZigBeeDevice().getCoordinatorConnection();
		// Read once and kept for the tracker's lifetime; every later service is compared against
		// this value.
		connectionPid = coordinatorConnection.getConnectionProperties().get("panServicePid");
		
		tracker = new ServiceTracker(bc, CoordinatorConnection.class.getName(), this);
	}
	
	synchronized void open() {
		// The flag makes repeated open calls, or close calls without an open, do nothing instead
		// of reopening or reclosing the ServiceTracker.
		if(!opened) {
			tracker.open();
			opened = true;
		}
	}
	
	synchronized void close() {
		if(opened) {
			tracker.close();
			opened = false;
		}
	}
	
	synchronized CoordinatorConnection getCoordinatorConnection() throws IOException {
		if(coordinatorConnection == null) {
			throw new IOException("CoordinatorConnection service is unavailable!");
		}
		
		return coordinatorConnection;
	}
	
	synchronized CoordinatorInterface getCoordinatorInterface() throws IOException {
		if(coordinatorConnection == null) {
			throw new IOException("CoordinatorConnection service is unavailable!");
		}
		
		return coordinatorConnection.getCoordinatorInterface();
	}
	
	public synchronized Object addingService(ServiceReference sRef) {
		// Every tracked service is acquired and returned, matching or not, so the ServiceTracker
		// keeps tracking all of them; only a match replaces the current connection.
		Object service = bc.getService(sRef);
		if(isCurrentCoordinatorConnection(sRef, service)) {
			coordinatorConnection = (CoordinatorConnection)service;
		}
		
		return service;
	}

	public synchronized void modifiedService(ServiceReference sRef, Object service) {
		if(isCurrentCoordinatorConnection(sRef, service)) {
			coordinatorConnection = (CoordinatorConnection)service;
		}
	}

	public synchronized void removedService(ServiceReference sRef, Object service) {
		// Unget runs before the match test so that it balances the getService done in
		// addingService for every tracked service, not just the current one.
		bc.ungetService(sRef);
		if(isCurrentCoordinatorConnection(sRef, service)) {
			coordinatorConnection = null;
		}
	}
	
	private boolean isCurrentCoordinatorConnection(ServiceReference sRef, Object service) {
		// The instanceof test also rejects a null service before the pid comparison.
		return service instanceof CoordinatorConnection
				&& connectionPid.equals(sRef.getProperty("panServicePid"));
	}
}
