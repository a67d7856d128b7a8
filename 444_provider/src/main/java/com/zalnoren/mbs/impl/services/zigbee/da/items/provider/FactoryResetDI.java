/*
 * Offers a single "reset" operation that hard-resets the coordinator. It implements the
 * device-class SPI directly, without a base class, and most SPI methods return fixed answers: no
 * properties, clusters, endpoint or notifications. activate and deactivate open and close the
 * CoordinatorConnectionTracker, which supplies the coordinator interface when reset runs. A
 * Semaphore supplied by the constructor's caller keeps resets from overlapping.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.maintenance.FactoryReset;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassObjectSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class FactoryResetDI implements FactoryReset, DeviceClassObjectSpiAccess {
	/**
	 * Reflects only the most recent activate or deactivate call; isActive reports it.
	 */
	private boolean activated;

	private final HomeDeviceSpiAccess zbHomeDevice;
	private final CoordinatorConnectionTracker ccTracker;
	/**
	 * reset takes one permit with tryAcquire, so a second reset that finds no permit fails at once
	 * instead of waiting.
	 */
	private final Semaphore resetSemaphore;
	
	public FactoryResetDI(HomeDeviceSpiAccess zbHomeDevice, Semaphore resetSemaphore, CoordinatorConnectionTracker ccTracker) {
		this.zbHomeDevice = zbHomeDevice;
		this.resetSemaphore = resetSemaphore; 
		this.ccTracker = ccTracker; 
	}
	
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}
	
	public String getDeviceClass() {
		return FactoryReset.class.getName();
	}
	
	public String[] getPropertyNames() {
		return null;
	}
	
	public Map getPropertyMetaData(String propertyName) {
		return null;
	}
	
	public String[] getOperationNames() {
		return new String[] { "reset" };
	}
	
	public Map getOperationMetaData(String operationName) {
		return null;
	}
	
	public boolean configure() {
		return true;
	}
	
	/**
	 * Not guarded by activated; calling it again is harmless because the tracker's open ignores
	 * repeated calls.
	 */
	public void activate() {
		// open the coordinator connection tracker
		ccTracker.open();
		
		activated = true;
	}
	
	public void deactivate() {
		// close the coordinator connection tracker
		ccTracker.close();
		
		activated = false;
	}
	
	public boolean isActive() {
		return activated;
	}
	
	public String getType() {
		return null;
	}

	public int getEndpoint() {
		return -1;
	}
	
	public int[] getClusters() {
		return null;
	}
	
	public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl, int transactionId, Object[] parameters) {
		// no notifications for us
	}
	
	public void reset() throws IOException {
		// Non-blocking. When no permit is free, the caller gets an unchecked IllegalStateException
		// naming the device UID.
		if(!resetSemaphore.tryAcquire()) {
			throw new IllegalStateException("Reset in progress for controller " + zbHomeDevice.getUID());			
		}
		
		// The permit is taken before the try, so the finally releases it only after a successful
		// acquire. The finally also runs when getCoordinatorInterface throws IOException for an
		// unavailable connection, so a failed reset never leaves the permit held.
		try {
			// perform hard reset
			ccTracker.getCoordinatorInterface().hardReset(true);
		} finally {
			resetSemaphore.release();
		}
	}

	/**
	 * The identity and metadata getters return null, and the setters below discard their
	 * arguments, so no name or tags are stored.
	 */
	public String getUID() {
		return null;
	}
	
	public String getName() {
		return null;
	}
	
	public void setName(String name) {
	}
	
	public Set<String> getTags() {
		return null;
	}
	
	public void setTags(Set<String> tags) {
	}
	
	public List<String> getObjectClass() {
		return null;
	}
	
	public Map<String, ?> getAttributes() {
		return null;
	}
	
	public ItemMetadata getItemMetadata() {
		return null;
	}
}
