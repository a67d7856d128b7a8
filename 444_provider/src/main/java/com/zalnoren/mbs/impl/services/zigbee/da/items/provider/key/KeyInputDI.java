/*
 * Exposes a ZigBee device as a key input that reports key press events. It gets its list of keys
 * from the caller, passes the distinct cluster ids of those keys to the base class, and collects
 * each key's event as a supported event. Each incoming cluster notification is checked against
 * every key while the object is activated, and each match is reported as a change of the "event"
 * property.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.key;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.da.items.KeyInputEvent;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ZigBee <i>Key Input</i> device class instance.
 * <p>Reports a key event for each received cluster command notification
 * that matches one of the configured keys.
 */
public class KeyInputDI extends AbstractDeviceClassObjectV3 implements KeyInput {
	
	/**
	 * Filled once in the constructor; a HashSet keeps only one of any events that compare equal.
	 */
	private final Set<KeyInputEvent> supported;
	private final List<Key> keys;

	public KeyInputDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, List<Key> keys, Log log) {
		// The cluster list has to be computed before super runs, which is why clusters is a static
		// helper that works on the keys argument.
		super(zbHomeDevice, spi, zbHomeDevice.getSimpleDescriptor(),
                KeyInput.class.getName(), null, clusters(keys), 1, log);
		this.keys = keys;
		this.supported = new HashSet<>();
		for (final Iterator i = this.keys.iterator(); i.hasNext(); ) {
			this.supported.add(((Key) i.next()).getEvent());
		}
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		return this.supported;
	}

	public String[] getPropertyNames() {
		return new String[] { "event", "supportedEvents" };
	}

	/**
	 * Key input offers no operations and maps no properties to attributes or commands, so these
	 * lookups return null.
	 */
	public String[] getOperationNames() {
		return null;
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operation) {
		return null;
	}
	
	public void handleNotification(ClusterDescription cluster,
			CommandDescription command, int frameControl, int transactionId, Object[] params) {
		if (activated) {
			// Every key is checked, so one notification can report several events if more than one
			// key matches it.
			for (final Iterator i= this.keys.iterator(); i.hasNext(); ) {
				Key key = (Key) i.next();
				if (key.match(cluster, command, params))
					spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "event", key.getEvent());
			}
		}
	}
	
	/**
	 * Removes duplicates but keeps the first-seen order, e.g. keys on clusters 6, 8, 6 give [6,
	 * 8]; an empty key list gives an empty array.
	 */
	private static int[] clusters(List<Key> keys) {
		List<Integer> clusterIds = new ArrayList<>();
		for (final Iterator i = keys.iterator(); i.hasNext(); ) {
			Integer iClusterId = Integer.valueOf(((Key) i.next()).getClusterId());
			if (!clusterIds.contains(iClusterId)) {
				clusterIds.add(iClusterId);
			}
		}
		int ids[] = new int[clusterIds.size()];
		for (int cnt = 0; cnt < ids.length; ++cnt) {
			ids[cnt] = clusterIds.get(cnt).intValue();
		}
		return ids;
	}
}
