package com.zalnoren.mbs.services.da.rest.dm.devices;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

/** 
 * Device Management REST API.
 */
@ProviderType
public interface DevicesService {

	/**
     * Provides access to the Devices resource.
     *
     * @return Devices resource
     */
	@GET
	Response getDevices();
	
	/**
     * Creates a device with the parameters specified by {@link DeviceResource}.
     *
     * @param device the device to create
     * @return Response {@link DeviceResource} resource
     */
	@POST
	Response createDevice(DeviceResource device);
	
	/**
	 * Provides access to the Device resource by a specified device ID.
	 * 
	 * @param id
	 *            of the device
	 * 
	 * @return Device resource
	 */
	@GET
	@Path("{deviceID}")
	Response getDevice(@PathParam("deviceID") String id);
	
	/**
	 * Updates a device with new attributes.
	 * 
	 * @param id
	 *            of the specified device
	 * 
	 * @param attributes
	 *            the new attributes of the specified device
	 * 
	 * @return the updated Device resource
	 */
	@PUT
	@Path("{deviceID}")
	Response updateDevice(@PathParam("deviceID") String id, Map<String, ?> attributes);
	
	/**
	 * Deletes a device by a specified ID.
	 * 
	 * @param id
	 *            of the device.
	 * 
	 * @return a success response if device has been successfully deleted, appropriate error message otherwise
	 */
	@DELETE
	@Path("{deviceID}")
	Response deleteDevice(@PathParam("deviceID") String id);
	
	/**
	 * Gets the postponed device delete operations.
	 * 
	 * @return a collection of postponed device delete operations
	 */
	@GET
	@Path("removing")
	Response getPostponedDeleteDeviceOperations();

	/**
	 * Cancels the postponed delete operation of the specified device.
	 * 
	 * @param deviceID specified by the client
	 * 
	 * @return the result of the cancel operation
	 */
	@DELETE
	@Path("removing/{deviceID}")
	Response cancelPostponedDeleteDeviceOperation(@PathParam("deviceID") String deviceID);

	/**
     * Provides access to the items of a device.
     *
     * @param deviceID of the device
     * @return Device Items resource
     */
	@GET
	@Path("{deviceID}/items")
	Response getDeviceItems(@PathParam("deviceID") String deviceID);
}
