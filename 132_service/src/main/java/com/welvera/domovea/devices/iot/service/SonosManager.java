package com.welvera.domovea.devices.iot.service;

import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * Sonos Manager interface.
 */
@Item
@Name("Sonos Manager")
@Description("Manage Sonos devices")
@Version("1.0.1")
@SwaggerUID(value = "fim:device:iot:sonos:manager", prefixOperationId = "sonosManager")
public interface SonosManager extends IotManager {

	/**
	 * Groups together a list of device uid.
	 * 
	 * @param deviceUids The sonos device uid list to group together.
	 * @return true if successful else false.
	 */
	@Operation
	@Description("Groups together a list of device uid")
	public boolean group(@Description("The sonos device uid list to group together.") List<String> deviceUids);

	/**
	 * Ungroups a list of device uid.
	 * 
	 * @param deviceUids The sonos device uid list to ungroup.
	 * @return true if successful else false.
	 */
	@Operation
	@Description("Ungroups a list of device uid")
	public boolean ungroup(@Description("The sonos device uid list to ungroup.") List<String> deviceUids);

	/**
	 * Finds all sonos devices and group them alltogether.
	 */
	@Operation
	@Description("Finds all sonos devices and group them alltogether")
	public boolean groupAll();

	/**
	 * Finds all sonos groups and deletes them.
	 */
	@Operation
	@Description("Finds all sonos groups and deletes them")
	public boolean ungroupAll();
}
