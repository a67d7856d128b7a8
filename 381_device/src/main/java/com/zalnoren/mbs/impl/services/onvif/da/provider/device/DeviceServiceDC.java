/*
 * Exposes an ONVIF device's auxiliary commands as a DeviceService device-class object. The
 * supported command set is read once from the device capabilities during construction and kept
 * unmodifiable. sendAuxiliaryCommand forwards each command to the ONVIF device service and reports
 * failures as IOException.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.device;

import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.da.items.DeviceService;
import com.zalnoren.mbs.services.onvif.data.Capabilities;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DeviceServiceDC extends AbstractItem implements DeviceService
{
	private final static String PROPERTIES[] = new String[]
	{
		"auxiliaryCommands" //$NON-NLS-1$
	};

	private final static String OPERATIONS[] = new String[]
	{
		"sendAuxiliaryCommand" //$NON-NLS-1$
	};

	private final com.zalnoren.mbs.services.onvif.DeviceService onvifService;

	private final Set<String> commands;

	private final HashSet<String> tags = new HashSet<String>();

	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public DeviceServiceDC(com.zalnoren.mbs.services.onvif.DeviceService onvifService, OnvifDevice onvifDevice) {

		super(DeviceService.class.getName(), PROPERTIES, OPERATIONS, "DeviceService");

		this.onvifService = onvifService;
		this.attributes.put("onvif.service", "Device Service");

		Set<String> commands = null;

		// Initialize auxiliary commands property as set of supported auxiliary commands.

		try
		{
			Object value = null;

			// Devices without a service list are read through the device capabilities under
			// category Device; the others through the service capabilities under category Misc.
			if (onvifService.getServices() == null) {
				Capabilities capabilities = onvifService.getCapabilities();
				value = capabilities.getValue("Device", "AuxiliaryCommands");
			} else {
				Capabilities capabilities = onvifService.getServiceCapabilities();
				value = capabilities.getValue("Misc", "AuxiliaryCommands");
			}

			if(value != null){
				// A collection is copied into a set, which drops duplicates; any other single
				// value becomes a one-element set holding its toString form.
				if(value instanceof Collection<?>){
					commands = new HashSet<String>((Collection<String>) value);
				} else {
					commands = new HashSet<String>();
					commands.add(value.toString());
				}
			} else {
				commands = Collections.emptySet();
			}
		}
		catch (OnvifException e)
		{
			DeviceItemsProvider.LOG.warn("Can't get capabilities for: {}", onvifDevice, e);
			// A capability failure leaves the object usable with no commands instead of failing
			// construction.
			commands = Collections.emptySet();
		}

		// getAuxiliaryCommands returns this wrapped set directly, so callers cannot change it.
		this.commands = Collections.unmodifiableSet(commands);
	}

	@Override
	public Set<String> getTags() {
		return tags;
	}

	@Override
	public Set<String> getAuxiliaryCommands() throws IOException
	{
		return commands;
	}

	@Override
	public String sendAuxiliaryCommand(String command) throws IOException
	{
		try
		{
			return onvifService.sendAuxiliaryCommand(command);
		}
		catch (OnvifException e)
		{
			// Wrapping keeps the OnvifException as the cause while matching the IOException-only
			// signature.
			throw new IOException("Cannot send AUX command", e);
		}
	}
}
