/*
 * Exposes a device's ConnectionService certificate state as a SecureConnection functional item.
 * "accepted" is read live from the service and "encodedCertificates" is built from its
 * certificates on each call. "trusted" is cached here and refreshed by EventAdmin "updated" events
 * filtered to this device's ID. The accept and reject operations delegate to the service and then
 * report the new accepted value through AbstractItem.propertyChanged. The constructor subscribes
 * to events and deinitialize unsubscribes.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.cert;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.da.items.SecureConnection;
import com.zalnoren.util.encode.Base64;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * DC SPI implementation for the SecureConnection class.
 */
public class SecureConnectionDC extends AbstractItem implements SecureConnection, EventHandler {
	/**
	 * These names are passed to AbstractItem as the item's property and operation names and match
	 * the getters and operations below.
	 */
	private static final String[] PROPERTIES = new String[] { "accepted", "trusted", "encodedCertificates" };
	private static final String[] OPERATIONS = new String[] { "acceptUntrusted", "rejectUntrusted" };

	/**
	 * Built once from the device ID; for ID "cam1" it is "[ONVIF][SecureConnectionDC][cam1] ".
	 */
	private final String LOG_HEADER;
	private final String DEVICE_ID;

	private ServiceRegistration<EventHandler> eventHandlerSR;
	private OnvifDevice onvifDevice;
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final HashSet<String> tags = new HashSet<String>();
	private ConnectionService onvifService;
	private BundleContext bc;
	/**
	 * Stays false if the initial lookup fails, until an update event reports a different value.
	 */
	private boolean trusted;

	public SecureConnectionDC(ConnectionService onvifService, OnvifDevice onvifDevice, BundleContext bc) {
		super(SecureConnection.class.getName(), PROPERTIES, OPERATIONS, "ConnectionService");
		this.onvifService = onvifService;
		this.onvifDevice = onvifDevice;
		this.DEVICE_ID = onvifDevice.getID();
		this.LOG_HEADER = "[ONVIF][SecureConnectionDC][" + DEVICE_ID + "] ";
		
		Log.debug(LOG_HEADER + "Instantiating secure connection DC.");
		
		this.bc = bc;
		
		// The initial value comes from the device's own ConnectionService lookup rather than from
		// the service passed in.
		try {
			// just to have initial trusted state, updates will come via event subscription on device modification
			this.trusted = (
					onvifDevice.getService(ConnectionService.class)).isTrusted();
		} catch (Exception e) {
			Log.debug(LOG_HEADER + "Cannot set initially the trusted flag. Reason: " + e.getMessage());
		}
		
		attributes.put("onvif.service", "Connection Service");

		// The handler is live as soon as the object exists, before initialize is called.
		subscribeForDeviceUpdated();
	}

	public Map<String, ?> getAttributes() {
		return attributes;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void initialize() throws HomeDeviceException {
		super.initialize();
	}

	/**
	 * Unsubscribes from device update events.
	 */
	public void deinitialize() {
		super.deinitialize();
		unsubscribeForDeviceUpdated();
	}
	
	public List<Certificate> getCertificates() {
		return onvifService.getCertificates();
	}
	
	/**
	 * Never returns null; certificates that fail to encode are skipped, so this list can be
	 * shorter than the one from getCertificates.
	 */
	public List<String> getEncodedCertificates() {
		List<Certificate> certificates = onvifService.getCertificates();
		
		if (certificates == null) {
			return new ArrayList<String>(0);
		}
		
		List<String> encodedList = new ArrayList<String>(certificates.size());
		
		for (Certificate certificate : certificates) {
			try {
				byte[] encodedCert = certificate.getEncoded(); // may throw CertificateEncodingException
				String encodedString = new String(Base64.encode(encodedCert));
				encodedList.add(encodedString);
			} catch (CertificateEncodingException e) {
				Log.error(LOG_HEADER + "Cannot encode certificates, reason: " + e.getMessage(), e);
			}
		}
		
		return encodedList;
	}

	public boolean isTrusted() {
		return trusted;
	}
	
	/**
	 * Read from the service on each call, unlike trusted, which is cached.
	 */
	public boolean isAccepted() {
		return onvifService.isAccepted();
	}
	
	public void acceptUntrusted() {
		onvifService.acceptUntrusted();
		// The notification is sent even when the service left the accepted value unchanged.
		propertyChangeAccepted();
	}
	
	public void rejectUntrusted() {
		onvifService.rejectUntrusted();
		propertyChangeAccepted();
	}
	
	/**
	 * Sends the value read back from the service rather than an assumed one; this needs
	 * setDeviceSpi to have been called, because propertyChanged reads the device SPI without a
	 * check.
	 */
	protected void propertyChangeAccepted() {
		boolean newValue = onvifService.isAccepted();
		Log.debug(LOG_HEADER + "SecureConnection property 'accepted' changed: value={} ", newValue);
		super.propertyChanged("accepted", newValue);
	}
	
	private void subscribeForDeviceUpdated() {
		// The guard makes a second subscription a no-op.
		if (eventHandlerSR == null) {
			Dictionary<String, Object> props = new Hashtable<String, Object>();
			// For ID "cam1" the filter is "(deviceId=cam1)", so only that device's update events
			// reach handleEvent.
			String filter = "(deviceId=" + DEVICE_ID + ")";
			props.put("event.filter", filter);
			props.put("event.topics", "com/zalnoren/mbs/services/onvif/updated");
			eventHandlerSR = bc.registerService(EventHandler.class, this, props);	
		}
	}

	private void unsubscribeForDeviceUpdated() {
		if (eventHandlerSR != null) {
			eventHandlerSR.unregister();
			// Clearing the registration lets a later subscribe register the handler again.
			eventHandlerSR = null;
		}
	}

	public void handleEvent(Event event) {
		Log.debug(LOG_HEADER + "Receiving event device updated. Current trusted: " + this.trusted);
		Log.debug(LOG_HEADER + "Object: " + this.hashCode());
		Log.debug(LOG_HEADER + "OnvifDevice Object:  " + this.onvifDevice.hashCode());
		try {
			// A notification goes out only when the fresh value differs from the cached one; on
			// OnvifException the cached value is kept.
			boolean trusted = onvifDevice.getService(ConnectionService.class).isTrusted();
			if (this.trusted != trusted) {
				this.trusted = trusted;
				Log.debug(LOG_HEADER + "Trusted changed. Invoking property changed for trusted: " + trusted);
				super.propertyChanged("trusted", trusted);
			}
		} catch (OnvifException e) {
			Log.debug(LOG_HEADER + "Not able to get ConnectionService, reason: {}", e.getMessage());
		}
	}
}
