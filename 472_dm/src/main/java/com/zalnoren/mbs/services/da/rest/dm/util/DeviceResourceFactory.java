package com.zalnoren.mbs.services.da.rest.dm.util;

import com.zalnoren.mbs.services.da.AdapterInfo;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.da.DeviceError;
import com.zalnoren.mbs.services.da.rest.dm.devices.DeviceCollectionResource;
import com.zalnoren.mbs.services.da.rest.dm.devices.DeviceErrorDescription;
import com.zalnoren.mbs.services.da.rest.dm.devices.DeviceResource;
import com.zalnoren.mbs.services.da.rest.dm.devices.PostponedDeviceDeleteCollectionResource;
import com.zalnoren.mbs.services.da.rest.dm.devices.PostponedDeviceDeleteResource;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemResource;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemResourceFactory;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.rest.IdentifiableResource;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

/**
 * Builds device REST representations; device URIs are rooted at "/m2m/dm/devices".
 */
public final class DeviceResourceFactory {
	
	private DeviceResourceFactory() {
		// prevent instantiation
	}
	
	/** 
	 * Constructs the device resource object with the given parameters.
	 * @param device the device configuration information.
	 * @param constraints the representation constraints specifying the state of the returned device resource.
	 * @return a device resource object according to the given parameters.
	 */
	public static DeviceResource getDeviceResource(ItemsAccessor itemsAccessor, DeviceAdmin deviceAdmin, 
			Device device, RepresentationConstraints constraints) {
		
		DeviceResource resource = new DeviceResource();
		
		// Delegates to initDeviceResource so an existing resource can be refilled with the same
		// rules.
		return initDeviceResource(resource, itemsAccessor, deviceAdmin, device, constraints);
	}
	
	/**
	 * Initializes the device resource with the given parameters.
	 * 
	 * @param resource resource to be initialized.
	 * @param deviceAdmin administrator for accessing devices information.
	 * @param device device for which the resource is initialized.
	 * @param constraints constraints on the resource's state.
	 * @return the initialized resource.
	 */
	public static DeviceResource initDeviceResource(DeviceResource resource, 
			ItemsAccessor itemsAccessor, DeviceAdmin deviceAdmin, Device device, RepresentationConstraints constraints){
		
		// Every field is set explicitly, null when excluded, so a reused resource never keeps
		// values from an earlier call.
		initIdentifiableResourceFields(resource, device, constraints);
		
		if (constraints.include("attributes")) {
			resource.setAttributes(device.getAttributes());
		} else {
			resource.setAttributes(null);
		}
		
		if (constraints.include("timeCreated")) {
			// Boxed so that excluded timestamps can be null rather than zero.
			resource.setTimeCreated(new Long(device.getTimestampCreated()));
		} else {
			resource.setTimeCreated(null);
		}
		
		if (constraints.include("status")) {
			resource.setStatus(device.getStatus());
		} else {
			resource.setStatus(null);
		}
		
		if (constraints.include("error")) {
			DeviceError error = device.getError();
			// A device with no error yields a null description.
			resource.setError(getDeviceErrorDescription(error));
		} else {
			resource.setError(null);
		}
		
		initDeviceResourceAdapterField(deviceAdmin, resource, device, constraints);
		
		initDeviceResourceItemsField(resource, itemsAccessor, device, constraints);
		
		return resource;
	}
	
	/**
	 * Initializes {@link IdentifiableResource} fields in the given dm device resource.
	 * 
	 * @param resource device resource object to initialize
	 * @param device adapter device
	 * @param constraints constraints according to which certain fields are included in the resource
	 */
	private static void initIdentifiableResourceFields(IdentifiableResource resource, Device device, RepresentationConstraints constraints) {
		if (constraints.include("href")) {
			resource.setHref(getDeviceResourceURI(device.getUID()));
		} else {
			resource.setHref(null);
		}
		if (constraints.include("id")) {
			resource.setId(device.getUID());
		} else {
			resource.setId(null);
		}
		if (constraints.include("name")) {
			resource.setName(device.getName());
		} else {
			resource.setName(null);
		}
		if (constraints.include("tags")) {
			resource.setTags(device.getTags());
		} else {
			resource.setTags(null);
		}
	}
		
	private static void initDeviceResourceAdapterField(DeviceAdmin deviceAdmin, DeviceResource resource, 
			Device device, RepresentationConstraints constraints) {
		
		// Adapter name is read from the "adapter.name" attribute; if no adapter matches, the field
		// is null rather than failing.
		if (constraints.include("adapter")) {
			
			// Obtain the reference to the adapter's information of the given
			// device. This value is supposed to be set.
			String adapterName = (String) device.getAttributes().get("adapter.name");
			
			// Try to obtain the adapter's information related to the given device.
			AdapterInfo adapterInfo = deviceAdmin.getAdapterInfo(adapterName);
			
			// If the adapter was not found set the value to be null.
			if(adapterInfo == null) {
				resource.setAdapter(null);
			} else if (constraints.expand("adapter")) {
				resource.setAdapter(
						AdapterResourceFactory.getAdapterResource(
								adapterInfo, 
								constraints.getNestedConstraints("adapter")));
			} else {
				resource.setAdapter(AdapterResourceFactory.getAdapterResourceLink(adapterInfo));
			}
		} else {
			resource.setAdapter(null);
		}
	}

	private static void initDeviceResourceItemsField(DeviceResource resource, 
			ItemsAccessor itemsAccessor, Device device, RepresentationConstraints constraints) {
		
		if (constraints.include("items")) {

			// Expanded items use the device's current item list with nested constraints; otherwise
			// only the items collection link.
			if (constraints.expand("items")) {

				resource.setItems(
						getDeviceItemCollectionResource(itemsAccessor, device, device.getItems(), 
							constraints.getNestedConstraints(
									"items")));

			} else {

				resource.setItems(getDeviceItemCollectionResourceLink(device));
			}

		} else {

			resource.setItems(null);
		}
	}
	
	/**
	 * Constructs the delayed remove device resource URI with the given parameters.
	 * 
	 * @param deviceID identifier for the resource that is to be represented by this device resource.
	 * @return the delayed remove device resource URI according to the given parameters.
	 */
	private static URI getPostponedDeleteDeviceResourceURI(String deviceID) {
		// Postponed-delete devices live under a "removing" segment, e.g. UID "d1" gives
		// "/m2m/dm/devices/removing/d1".
		return UriBuilder.fromPath("/m2m/dm/devices").segment("removing").segment(deviceID).build();
	}
	
	
	/**
	 * Constructs the link-only delayed remove device collection resource object.
	 * 
	 * @return the link-only device collection resource.
	 */
	public static PostponedDeviceDeleteCollectionResource getPostponedDeviceDeleteCollectionResourceLink() {
		PostponedDeviceDeleteCollectionResource collection = new PostponedDeviceDeleteCollectionResource();
		collection.setHref(getPostponeDeleteDeviceCollectionResourceURI());
		return collection;
	}
	
	/**
	 * Constructs the delayed remove device collection resource URI.
	 * 
	 * @return the postponed delete device collection resource URI.
	 */
	private static URI getPostponeDeleteDeviceCollectionResourceURI() {
		return UriBuilder.fromPath("/m2m/dm/devices").segment("removing").build();
	}
	/**
	 * Returns collection representation resource of the devices are in the state when delete is postponed.
	 * @param itemsAccessor Items accessor for getting information for the items.
	 * @param deviceAdmin Device Admin to get the transport devices data.
	 * @param devices delete postponed devices.
	 * @param constraints necessary constraints for representing the collection resource state.
	 * @return collection representation with entries the delayed delete devices collection.
	 */
	public static PostponedDeviceDeleteCollectionResource getPostponedDeviceDeleteCollectionResource(
			ItemsAccessor itemsAccessor, DeviceAdmin deviceAdmin, Collection<Device> devices, RepresentationConstraints constraints) {
		PostponedDeviceDeleteCollectionResource collection = getPostponedDeviceDeleteCollectionResourceLink();
		
		// Empty input leaves entries unset, matching the link-only form.
		if (!devices.isEmpty()) {
			List<PostponedDeviceDeleteResource> entries = new ArrayList<PostponedDeviceDeleteResource>(devices.size());
			for (Device device : devices) {
				entries.add(getPostponedDeviceDeleteResource(itemsAccessor, deviceAdmin, device, constraints));
			}
			collection.setEntries(entries);
		}
		return collection;
	}

	/**
	 * Constructs the link-only device resource object with the given parameters.
	 * 
	 * @param deviceID identifier for the resource that is to be represented by this device resource.
	 * @return the link-only device resource according to the given parameters.
	 */
	public static DeviceResource getDeviceResourceLink(String deviceID) {
		// Link form carries only href and id, without name.
		DeviceResource resource = new DeviceResource();
		resource.setHref(getDeviceResourceURI(deviceID));
		resource.setId(deviceID);
		return resource;
	}
	
	/**
	 * Constructs the device resource URI according to the given parameters.
	 * 
	 * @param deviceID identifier for the resource that is to be represented by this device resource.
	 * @return the device resource URI according to the given parameters.
	 */
	public static URI getDeviceResourceURI(String deviceID) {
		// The UID is one encoded path segment, e.g. "d1" gives "/m2m/dm/devices/d1".
		return UriBuilder.fromPath("/m2m/dm/devices").segment(deviceID).build();
	}
	
	/**
	 * Returns collection representation resource of the given devices.
	 * 
	 * @param itemsAccessor Items accessor for getting information for the items.
	 * @param deviceAdmin Device Admin to get the transport devices data.
	 * @param devices The devices to return collection of their representations.
	 * @param constraints necessary constraints for representing the collection resource state.
	 * @return collection representation with entries for the given devices.
	 */
	public static DeviceCollectionResource getDeviceCollectionResource(ItemsAccessor itemsAccessor, DeviceAdmin deviceAdmin, Collection<Device> devices, RepresentationConstraints constraints) {
		DeviceCollectionResource collection = getDeviceCollectionResourceLink();
				
		if (!devices.isEmpty()) {
			List<DeviceResource> entries = new ArrayList<DeviceResource>(devices.size());
			for (Device device : devices) {
				entries.add(getDeviceResource(itemsAccessor, deviceAdmin, device, constraints));
			}
			collection.setEntries(entries);
		}
		return collection;
	}
	
	/**
	 * Constructs the link-only device collection resource object.
	 * 
	 * @return the link-only device collection resource.
	 */
	public static DeviceCollectionResource getDeviceCollectionResourceLink() {
		DeviceCollectionResource collection = new DeviceCollectionResource();
		collection.setHref(getDeviceCollectionResourceURI());
		return collection;
	}
	
	/**
	 * Constructs the device collection resource URI object.
	 * 
	 * @return the device collection resource URI object.
	 */
	public static URI getDeviceCollectionResourceURI() { 
		return UriBuilder.fromPath("/m2m/dm/devices").build();
	}
	
	/**
	 * Construct delayed remove device resource.
	 * @param itemsAccessor Items accessor for getting information for the items.
	 * @param deviceAdmin Device Admin to get the transport devices data.
	 * @param device The device to create the postponed delete device resource.
	 * @param constraints necessary constraints for representing the resource state.
	 * @return Delayed delete device resource.
	 */
	public static PostponedDeviceDeleteResource getPostponedDeviceDeleteResource(
			ItemsAccessor itemsAccessor, DeviceAdmin deviceAdmin, Device device, RepresentationConstraints constraints) {
		
		String deviceID = device.getUID();	
		
		PostponedDeviceDeleteResource resource = new PostponedDeviceDeleteResource();
		if(constraints.include("href")){
			resource.setHref(getPostponedDeleteDeviceResourceURI(deviceID));
		} else {
			resource.setHref(null);
		}
		
		if (constraints.include("device")) {
			if (constraints.expand("device")) {
				// The nested device uses constraints scoped under "device", not the outer ones.
				resource.setDevice(getDeviceResource(itemsAccessor, deviceAdmin, device, constraints.getNestedConstraints("device")));
			} else {
				resource.setDevice(getDeviceResourceLink(deviceID));
			}
		} else {
			resource.setDevice(null);
		}	
		
		return resource;
	}
	
	
	/** 
	 * Constructs the device collection item resource object with the given parameters.
	 * 
	 * @param itemsAccessor items accessor for getting information for the items.
	 * @param device device for which the items collection resource has to be created.
	 * @param items to be returned as entries by this resource.
	 * @param constraints necessary constraints on the entries' representation state.
	 * @return the device collection item resource.
	 */
	public static ItemCollectionResource getDeviceItemCollectionResource(
			ItemsAccessor itemsAccessor, Device device, Collection<FunctionalItem> items, RepresentationConstraints constraints) {
		
		ItemCollectionResource collection = getDeviceItemCollectionResourceLink(device);
		
		// Null items leave entries unset, but an empty collection yields an empty entries list,
		// unlike the device and adapter collection builders.
		if (items != null) {
			List<ItemResource> entries = new ArrayList<ItemResource>(items.size());
			for (FunctionalItem item : items) {
				// Null is passed as the second argument for every item.
				entries.add(ItemResourceFactory.getItemResource(itemsAccessor,  null, item, constraints));
			}

			collection.setEntries(entries);
		}
		
		return collection;
	}

	/**
	 * Constructs the link-only device collection item resource object.
	 * @return the link-only device collection item resource.
	 */
	public static ItemCollectionResource getDeviceItemCollectionResourceLink(Device device) {
		ItemCollectionResource resource = new ItemCollectionResource();
		resource.setHref(getDeviceItemCollectionResourceURI(device));
		return resource;
	}
	
	/** 
	 * Constructs the device collection item resource URI object.
	 * @param device device for which the items collection resource has to be created.
	 * @return the device collection item resource URI object.
	 */
	public static URI getDeviceItemCollectionResourceURI(Device device) {
		// E.g. UID "d1" gives "/m2m/dm/devices/d1/items".
		return UriBuilder.fromPath("/m2m/dm/devices")
				.segment(device.getUID())
				.segment("items")
				.build();
	}
	
	private static DeviceErrorDescription getDeviceErrorDescription(DeviceError error) {
		DeviceErrorDescription errorDescription = null; 
		if (error != null) {
			errorDescription = new DeviceErrorDescription();
			errorDescription.setCode(error.getCode());
			errorDescription.setMessage(error.getMessage());
		}
		return errorDescription;
	}
}
