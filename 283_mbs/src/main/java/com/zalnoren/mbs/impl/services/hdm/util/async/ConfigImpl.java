/*
 * Holds the retry count and retry timeout read by the async queue, and registers itself as an OSGi
 * ManagedService under the pid "mbs.hdm.util.async" so Configuration Admin can push new values
 * through updated. The constructor sets the defaults before registering, so the getters return 3
 * and 500 until a configuration arrives, and close unregisters only once.
 */
package com.zalnoren.mbs.impl.services.hdm.util.async;

import com.zalnoren.mbs.impl.services.hdm.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class ConfigImpl implements ManagedService {
	private int retries;
	private long timeout;
	
	private ServiceRegistration reg;
	
	public ConfigImpl(BundleContext bc) {
		updated(null);
		//register the ManagedService for Async utility
		Hashtable props = new Hashtable(1, 1);
		props.put("service.pid", "mbs.hdm.util.async");
		reg = bc.registerService(ManagedService.class.getName(), this, props);
		if (Log.getDebugAsync()) {
			Log.debugAsync("The Async configuration ManagedService is registered");
		}
	}
	
	public void close() {
		if (reg != null) {
			reg.unregister();
			reg = null;
			if (Log.getDebugAsync()) {
				Log.debugAsync("The Async configuration ManagedService is unregistered");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(final Dictionary properties) {
		if (properties == null) {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The default async configuration is used");
			}
			retries = 3;
			timeout = 500;
			return;
		} else {
			Object value = properties.get("retries");
			// The casts expect "retries" to be an Integer and "retries.timeout" a Long; a missing
			// key or another type throws here, and then retries may already hold the new value
			// while timeout keeps the old one.
			this.retries = ((Integer) value).intValue();
			value = properties.get("retries.timeout");
			this.timeout = ((Long) value).longValue();
			Log.infoAsync("Retries is changed to "+retries);
			Log.infoAsync("Retries timeout is changed to "+timeout+" ms");
		}
	}

	public int getRetries() {
		return retries;
	}
	
	public long getTimeout() {
		return timeout;
	}
}
