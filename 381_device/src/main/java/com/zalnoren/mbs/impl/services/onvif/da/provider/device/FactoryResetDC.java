/*
 * Device-class object with no properties and a single reset operation. The operation triggers a
 * hard factory default on the ONVIF device through its device service. It logs the device id and
 * address first and turns an OnvifException into an IOException.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.device;

import com.zalnoren.mbs.services.da.items.maintenance.FactoryReset;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FactoryResetDC extends AbstractItem implements FactoryReset
{
	private final static String PROPERTIES[] = new String[0];

	private final static String OPERATIONS[] = new String[]
	{
		"reset",
	};

	private DeviceService onvifService;
	private OnvifDevice onvifDevice;

	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final HashSet<String> tags = new HashSet<String>();

	public FactoryResetDC(DeviceService onvifService, OnvifDevice onvifDevice) {

		super(FactoryReset.class.getName(), PROPERTIES, OPERATIONS, "DeviceService");

		this.onvifService = onvifService;
		this.onvifDevice = onvifDevice;
		// getAttributes returns this map itself, so this entry is what callers see.
		this.attributes.put("onvif.service", "Device Service");
	}

	@Override
	public Map<String, ?> getAttributes() {
		return this.attributes;
	}

	@Override
	public Set<String> getTags() {
		return this.tags;
	}

	@Override
	public void reset() throws IOException {
		try {
			DeviceItemsProvider.LOG.info("FactoryReset for device \"{}\" at {}",
				onvifDevice.getID(), onvifDevice.getAddress());
			// The hard variant is always used; this object offers no other kind of reset.
			onvifService.systemFactoryDefaultHard();
		} catch (OnvifException e) {
			throw new IOException("Error executing operation factory reset", e);
		}
	}
}
