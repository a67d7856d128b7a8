package com.zalnoren.mbs.impl.services.da.rest.dm;

import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.da.DeviceDescriptor;
import com.zalnoren.mbs.services.da.DeviceItemDescriptor;
import com.zalnoren.mbs.services.da.DeviceStatus;
import com.zalnoren.mbs.services.da.RemoveArgument;
import com.zalnoren.mbs.services.da.rest.dm.adapter.AdapterResource;
import com.zalnoren.mbs.services.da.rest.dm.devices.DeviceCollectionResource;
import com.zalnoren.mbs.services.da.rest.dm.devices.DeviceResource;
import com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService;
import com.zalnoren.mbs.services.da.rest.dm.devices.PostponedDeviceDeleteCollectionResource;
import com.zalnoren.mbs.services.da.rest.dm.util.DeviceResourceFactory;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemResource;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.rest.error.ErrorDescription;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.pagination.CollectionPage;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.mbs.services.rest.pagination.PaginationUtils;
import com.zalnoren.mbs.services.rest.util.BasicUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;
import com.zalnoren.mbs.services.rest.util.context.RequestContextUtils;
import com.zalnoren.mbs.services.rest.util.convert.GenericObjectConversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.InvalidSyntaxException;

/**
 * This implementation of the Devices service is intent to serve devices remote requests.
 * 
 */
public class DevicesRemoteService implements DevicesService {

	/**
	 * Current request context.
	 * 
	 */
	private HttpServletRequest request;

	/**
	 * DeviceAdmin service instance.
	 * 
	 */
	private final DeviceAdmin deviceAdmin;

	/**
	 * CollectionPageService service instance to be used to paginate collection resources.
	 * 
	 */
	private final CollectionPageService pageService;

	/**
	 * ItemsAccessor service instance to be used to retrieve device items.
	 * 
	 */
	private final ItemsAccessor itemsAccessor;

	/**
	 * Constructs DevicesRemoteService instance.
	 * 
	 * @param deviceAdmin the DeviceAdmin service instance transferred to the constructed object.
	 * @param pageService the CollectionPageService instance to be used to paginate collection resources.
	 * @param itemsAccessor the ItemsAccessor instance to be used to retrieve device items.
	 */
	public DevicesRemoteService(DeviceAdmin deviceAdmin, CollectionPageService pageService, ItemsAccessor itemsAccessor) {
		this.deviceAdmin = deviceAdmin;
		this.pageService = pageService;
		this.itemsAccessor = itemsAccessor;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#getDevices()
	 */
	public Response getDevices() {

		String filter = RequestContextUtils.getQueryParameterValueDecoded(request, "filter");
		String name = RequestContextUtils.getQueryParameterValueDecoded(request, "name");
		Collection<String> tags = RequestContextUtils.getQueryParameterValuesDecoded(request, "tags");
		// The constraints are obtained outside the try. If parsing them fails, there is nothing to
		// release.
		RepresentationConstraints constraints = getRepresentationConstraints();

		try {
			// A malformed offset or limit surfaces as an IllegalArgumentException and is mapped to
			// a 400 by the catch below.
			int offset = RequestContextUtils.getOffset(request);
			int limit = RequestContextUtils.getLimit(request);

			DeviceCollectionResource resource = getDevicesCollectionResourcePage(offset, limit, name, filter, tags, constraints);
			Response.ResponseBuilder response = Response.ok(resource);
			// The range headers are computed from the entries actually returned, starting at the
			// requested offset.
			RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);

			return constraints.toHttpHeaders(response).build();
		} catch (IllegalArgumentException iae) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if the offset, limit or both are
			 * invalid.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50040,
				"Invalid value for offset and/or limit.", "Add valid offset and limit.", null, -1, iae);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		} catch (InvalidSyntaxException ise) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if the given LDAP filter expression
			 * has invalid syntax.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50020,
				"The LDAP filter passed as query parameter contains invalid syntax : " + filter, null, "filter", -1, ise);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		} finally {
			// The constraints are released even when the 400 exceptions above are thrown.
			constraints.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#createDevice(com.zalnoren.mbs.services.da.rest.dm.devices.DeviceResource)
	 */
	public Response createDevice(DeviceResource device) {

		RepresentationConstraints constraints = getRepresentationConstraints();
		try {
			// The device is created while the argument list is evaluated, before the resource
			// factory runs. A validation or DeviceAdmin failure therefore throws before any
			// resource is built.
			DeviceResource deviceResource = DeviceResourceFactory.initDeviceResource(device, itemsAccessor, deviceAdmin, createDeviceByDeviceResource(device), constraints);
			return constraints.toHttpHeaders(Response.created(deviceResource.getHref()).entity(deviceResource)).build();
		} finally {
			constraints.release();
		}
	}

	/**
	 * Creates device from the given device resource.
	 * 
	 * @param deviceResource the device resource to be used to create the device.
	 * @return the created device.
	 */
	private Device createDeviceByDeviceResource(DeviceResource deviceResource) {

		/* Check if the client set device resource. */
		if (deviceResource == null) {
			/*
			 * Throw web application exception if the client does not send a device resource representation. The representation
			 * should be sent in the POST request. The response code will be 400(Bad Request).
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50105,
				"No device resource is specified in the request.", null, null);
		}

		List<ErrorDescription> errors = new LinkedList<ErrorDescription>();
		// Adapter, item and descriptor problems are all gathered into one list before anything is
		// thrown. The client gets every validation error in a single response rather than only the
		// first.
		DeviceDescriptor deviceDescriptor = getDeviceDescriptor(deviceResource, errors);
		/*
		 * Throw web application exception with single or composite cause if validation issues occur during the
		 * extraction of device descriptor.
		 */
		processCompositeError(errors);

		/*
		 * If we reach this point then there must be no null values in the representation of the device descriptor!
		 */
		Device device = null;
		try {
			device = deviceAdmin.createDevice(deviceDescriptor);
		} catch (IllegalArgumentException iae) {
			/*
			 * Throw web application exception with 500(Internal Server Error) response code if the device descriptor could
			 * not be handled by the DeviceAdmin service.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 50130,
				iae.getMessage(), null, null, -1, iae);
		} catch (IllegalStateException ise) {
			/*
			 * Throw web application exception with 503(Service Unavailable) response code if DeviceAdmin instance is
			 * unregistered or in an illegal state.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, 50100,
				"DeviceAdmin service is unavailable or in an illegal state!", null, null, -1, ise);
		} catch (SecurityException se) {
			/*
			 * Throw web application exception with 403(Forbidden) response code if the DeviceAdmin instance throws
			 * security exception.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_FORBIDDEN, 50050,
				"Insufficient permissions.", "No permission to create a device", null);
		}

		// This is non-null whenever the method returns normally, since every failure branch
		// throws.
		return device;
	}

	/**
	 * Builds DeviceDescriptor instance using the specified DeviceResource instance.
	 * 
	 * @param device the DeviceResource from which the device items descriptors should be extracted.
	 * @param errors errors extracted during the validation and construction process.
	 * @return the constructed DeviceDescriptor instance. Null is returned if any validation error occurs during
	 *         processing. The errors are added to the list supplied as parameter.
	 */
	private static DeviceDescriptor getDeviceDescriptor(DeviceResource device, List<ErrorDescription> errors) {

		/* Get adapter name from device representation (the helper DeviceResource instance). */
		String adapterName = getAdapterName(device.getAdapter(), errors);
		/* Get list of device item descriptors from device representation (the helper DeviceResource instance). */
		List<DeviceItemDescriptor> itemDescriptors = getDeviceItemDescriptors(device.getItems(), errors);
		/*
		 * Check if there are errors already. If there are then do not try to create a device descriptor since for sure
		 * it will fail.
		 */
		if (errors.size() > 0) {
			// The descriptor is not attempted once an error is recorded, so a null return always
			// comes with at least one error in the list.
			return null;
		}

		String uid = device.getId();
		String name = device.getName();
		Set<String> tags = device.getTags();
		Map<String, ?> attributes = device.getAttributes();
		DeviceDescriptor descriptor = null;
		try {
			// An IllegalArgumentException from descriptor creation is recorded with the other
			// errors instead of being thrown. The caller then reports it through the shared
			// composite path.
			descriptor = DeviceDescriptor.create(uid, name, tags, adapterName, itemDescriptors, attributes);
		} catch (IllegalArgumentException iae) {
			errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105, iae.getMessage(), null, null, -1,
				iae));
		}
		return descriptor;
	}

	/**
	 * Builds the list of device items descriptors by iterating over the specified collection resource entries and adds
	 * the constructed device items descriptor from each entry in the provided list.
	 * 
	 * @param items the ItemCollectionResource instance from which the device items should be extracted.
	 * @param errors errors extracted during the validation and construction process.
	 * @return the list of constructed device items descriptors, or an empty list if no items are given. Validation or
	 *         construction errors are added to the list supplied as parameter.
	 */
	private static List<DeviceItemDescriptor> getDeviceItemDescriptors(ItemCollectionResource items, List<ErrorDescription> errors) {

		// A missing collection resource, or one with no entries, yields an empty list. The device
		// is then created without items rather than rejected.
		Collection<ItemResource> itemsCollection = items == null ? null : items.getEntries();
		if (itemsCollection == null) {
			/* Return an empty list! */
			return Collections.emptyList();
		}

		ArrayList<DeviceItemDescriptor> itemDescriptors = new ArrayList<DeviceItemDescriptor>(itemsCollection.size());
		for (ItemResource itemResource : itemsCollection) {
			try {
				// Rejections from descriptor creation are caught for each item, so the loop goes
				// on and reports problems in later items too.
				DevicesRemoteService.validateAndAddDeviceItemDescriptor(itemDescriptors, itemResource, errors);
			} catch (IllegalArgumentException iae) {
				errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105, iae.getMessage(), null, null, -1,
					iae));
			}
		}

		/* We return the collection even in case of validation errors! */
		return itemDescriptors;
	}

	/**
	 * Validates device item resource instance and constructs device item descriptor object from it.
	 * 
	 * @param itemDescriptors the list of device item descriptors to which to be added the constructed device item
	 *            descriptor.
	 * @param itemResource the device item resource instance which should be validated and its representation used to
	 *            construct the device item descriptor.
	 * @param errors the list of collected and created errors when processing the given device item resource instance.
	 */
	private static void validateAndAddDeviceItemDescriptor(ArrayList<DeviceItemDescriptor> itemDescriptors, ItemResource itemResource, List<ErrorDescription> errors) {

		if (itemResource == null) {
			/* Empty Item resource has been received from the user. */
			errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105, "The device item is null.", null, null));
			return;
		}

		List<String> objectClasses = itemResource.getObjectClass();
		// A null object class list counts as zero entries and is reported as missing.
		int objectClassesSize = objectClasses == null ? 0 : objectClasses.size();

		if (objectClassesSize == 0) {
			/* Single object class is mandatory. */
			errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105,
				"Object class is not provided for a device item.", "Each device item should contain a single object class value.", "objectClass"));
			return;
		} else if (objectClassesSize > 1) {
			/* Too many object classes provided - device item can have a single object class. */
			errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105,
				"There are '" + objectClassesSize + "' object classes provided for a device item.", "Each device item should contain a single object class value.", "objectClass"));
			return;
		}

		/* The object class must be a non-blank name. */
		String objectClass = objectClasses.get(0);
		// A whitespace-only object class is treated the same as an absent one.
		if (objectClass == null || objectClass.trim().length() == 0) {
			errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105,
				"Object class is not provided for the creation of the device item.", "You must provide a valid object class", null));
			return;
		}

		String uid = itemResource.getId();
		String name = itemResource.getName();
		Set<String> tags = itemResource.getTags();
		Map<String, ?> attributes = itemResource.getAttributes();
		// Only a fully validated item reaches this call. Items that fail validation add an error
		// and return before anything is added to the list.
		itemDescriptors.add(DeviceItemDescriptor.create(objectClass, uid, name, tags, attributes));
	}

	/**
	 * Extracts adapter's name from adapter representation.
	 * 
	 * @param adapter the adapter representation from whom to be extracted the adapter's name.
	 * @param errors the list of collected and created errors when processing the given adapter name representation.
	 * @return the name of the adapter if extracted or null.
	 */
	private static String getAdapterName(AdapterResource adapter, List<ErrorDescription> errors) {

		if (adapter == null) {
			/* We require adapter name for the creation of the device descriptor instance. */
			errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105,
				"Adapter resource is not provided for the creation of the device.", "You must provide a valid adapter resource representation", null));
			return null;
		}

		String adapterName = adapter.getName();
		// A blank or whitespace-only adapter name is rejected in the same way as a null name.
		if (adapterName == null || adapterName.trim().length() == 0) {
			/* We require non-blank adapter name. */
			errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50105,
				"Adapter name is not provided for the creation of the device.", "You must provide a valid adapter name", null));
			return null;
		}

		return adapterName;
	}

	/**
	 * Throws web application exception using the provided errors.
	 * 
	 * @param errors the collection of errors which should be used to construct the web application exception.
	 * @throws WebApplicationException constructed using the provided errors.
	 */
	public static void processCompositeError(List<ErrorDescription> errors) {

		// With no errors this returns normally. One error is thrown as is, and two or more are
		// wrapped as nested causes of a single 400 response.
		int size = errors.size();
		if (size == 1) {
			ErrorDescriptionUtils.throwWebApplicationException(errors.get(0));
		} else if (size > 1) {
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
				"Multiple validation errors occurred while processing the resource representation!", "Please see the nested error descriptions for more details.", null, errors);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#getDevice(java.lang.String)
	 */
	public Response getDevice(String deviceID) {

		// The device is looked up before the constraints are parsed. An unknown ID is reported as
		// 404 even if the constraints are also malformed.
		Device device = getDeviceInfo(deviceID);

		RepresentationConstraints constraints = getRepresentationConstraints();
		try {
			return constraints.toHttpHeaders(Response.ok(DeviceResourceFactory.getDeviceResource(itemsAccessor, deviceAdmin, device, constraints))).build();
		} finally {
			constraints.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#updateDevice(java.lang.String,
	 * java.util.Map)
	 */
	public Response updateDevice(String deviceID, Map<String, ?> fields) {

		// As in getDevice, existence is checked first, so the 404 takes precedence over body
		// validation.
		Device device = getDeviceInfo(deviceID);

		RepresentationConstraints constraints = getRepresentationConstraints();
		try {
			// An empty map is rejected because it would leave the device unchanged and still
			// return 200.
			if (fields == null || fields.size() == 0) {
				/*
				 * Throw web application exception with 400(Bad Request) response code if empty Device Resource
				 * representation is provided (no fields will be updated if the provided representation is empty).
				 */
				ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50105,
					"DeviceResource representation is empty or missing!", null, null);
			}

			List<ErrorDescription> errors = new LinkedList<ErrorDescription>();
			// The name and the tags are applied one after the other with no rollback. If the tags
			// fail after setName succeeded, the new name stays in place even though the response
			// reports an error.
			if (fields.containsKey("name")) {
				try {
					// A value that cannot be converted to a String raises IllegalArgumentException
					// and is reported as a 400 against the "name" field.
					String name = GenericObjectConversionUtils.convertString(fields.get("name"));
					device.setName(name);
				} catch (IllegalArgumentException iae) {
					/*
					 * Collect a 400(Bad Request) error if the transferred device resource representation contains
					 * device name which is invalid or not accepted by the underlying service.
					 */
					errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50106,
						iae.getMessage(), "The transferred device resource representation contains name which is invalid or not accepted by the underlying service. Please set a valid name!", "name"));
				} catch (SecurityException ise) {
					/* Collect a 403(Forbidden) error if Device API throws security exception. */
					errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_FORBIDDEN, 50050, "Insufficient permissions.",
						"No permission to update device name.", "name"));
				} catch (Throwable t) {
					/* Collect a 500(Internal Server Error) error if Device API throws unexpected exception. */
					errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 50130, t.getMessage(), null,
						"name"));
				}
			}
			if (fields.containsKey("tags")) {
				try {
					// The tags value must convert to a Set. A failed conversion is reported the
					// same way as a rejection by the device.
					Set<String> tags = GenericObjectConversionUtils.convertSet(fields.get("tags"));
					device.setTags(tags);
				} catch (IllegalArgumentException iae) {
					/*
					 * Collect a 400(Bad Request) error if the transferred device resource representation contains
					 * device tags which are invalid or not accepted by the underlying service.
					 */
					errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_BAD_REQUEST, 50107,
						iae.getMessage(),
						"The transferred device resource representation contains tags which are invalid or not accepted by the underlying service. Device tags must represent a valid set containing no null values!",
						"tags"));
				} catch (SecurityException ise) {
					/* Collect a 403(Forbidden) error if Device API throws security exception. */
					errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_FORBIDDEN, 50050, "Insufficient permissions.",
						"No permission to update device tags.", "tags"));
				} catch (Throwable t) {
					/* Collect a 500(Internal Server Error) error if Device API throws unexpected exception. */
					errors.add(ErrorDescriptionUtils.getErrorDescription(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 50130, t.getMessage(), null,
						"tags"));
				}
			}

			/* If there are one or more errors, throw them as a single or composite cause. */
			DevicesRemoteService.throwWebApplicationException(errors);

			// The representation is rebuilt from the updated device, so the response shows the
			// values as the device holds them after the update.
			return constraints.toHttpHeaders(Response.ok(DeviceResourceFactory.getDeviceResource(itemsAccessor, deviceAdmin, device, constraints))).build();
		} finally {
			constraints.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#deleteDevice(java.lang.String)
	 */
	public Response deleteDevice(String deviceID) {

		// Only the form of the ID is checked here, not whether the device exists. An unknown ID is
		// left to DeviceAdmin to handle.
		validateDeviceID(deviceID);

		try {
			// Without an "argument" query parameter, the plain remove call is used instead of the
			// argument form.
			RemoveArgument removeArgument = getRemoveArgument();
			if (removeArgument != null) {
				deviceAdmin.removeDevice(deviceID, removeArgument);
			} else {
				deviceAdmin.remove(deviceID);
			}
			return Response.noContent().build();
		} catch (IllegalArgumentException iae) {
			/*
			 * Return error response with 500(Internal Server Error) response code if remove operation is unable
			 * to handle the request.
			 */
			return ErrorDescriptionUtils.getResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 50130, iae.getMessage(), null, null, -1, iae);
		} catch (IllegalStateException ise) {
			/*
			 * Return error response with 400(Bad Request) response code if DeviceAdmin instance is unregistered
			 * or in an illegal state.
			 */
			return ErrorDescriptionUtils.getResponse(HttpServletResponse.SC_BAD_REQUEST, 50100, "DeviceAdmin service is unavailable or in an illegal state!",
				null, null, -1, ise);
		}
	}

	/**
	 * Evaluates the remove operation argument which is passed as a query parameter in the current request.
	 * 
	 * @return the remove operation argument evaluated from current request or null.
	 */
	private RemoveArgument getRemoveArgument() {

		String removeArgument = RequestContextUtils.getQueryParameterValue(request, "argument");
		if (removeArgument == null) {
			return null;
		}

		try {
			// valueOf needs the exact constant name, case included. Any other value becomes a 400
			// naming the "argument" parameter.
			return RemoveArgument.valueOf(removeArgument);
		} catch (IllegalArgumentException iae) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if the value of remove operation
			 * argument parameter does not represent valid value of the RemoveArgument enumeration
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50122,
				"The remove operation argument does not represent a valid RemoveArgument enumeration value : " + removeArgument, null, "argument", -1, iae);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#cancelPostponedDeleteDeviceOperation(java.lang.String)
	 */
	public Response cancelPostponedDeleteDeviceOperation(String deviceID) {

		// The call is made only for its 404 check, and the returned device is not needed.
		getDeviceInfo(deviceID);
		try {
			// A device that has no postponed removal is left to DeviceAdmin, and its exceptions
			// are mapped below.
			deviceAdmin.cancelRemove(deviceID);
			return Response.noContent().build();
		} catch (IllegalArgumentException iae) {
			/*
			 * Return error response with 500(Internal Server Error) response code if cancel remove operation is
			 * unable to handle the request.
			 */
			return ErrorDescriptionUtils.getResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 50130, iae.getMessage(), null, null, -1, iae);
		} catch (IllegalStateException ise) {
			/*
			 * Return error response with 400(Bad Request) response code if DeviceAdmin instance is unregistered
			 * or in an illegal state.
			 */
			return ErrorDescriptionUtils.getResponse(HttpServletResponse.SC_BAD_REQUEST, 50100, "DeviceAdmin service is unavailable or in an illegal state!",
				null, null, -1, ise);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#getPostponedDeleteDeviceOperations()
	 */
	public Response getPostponedDeleteDeviceOperations() {

		RepresentationConstraints constraints = getRepresentationConstraints();
		try {
			int offset = RequestContextUtils.getOffset(request);
			int limit = RequestContextUtils.getLimit(request);

			// A null resource from this call would fail on getEntries below.
			PostponedDeviceDeleteCollectionResource resource = getPostponedDeviceDeleteCollectionResourcePage(offset, limit, constraints);
			Response.ResponseBuilder response = Response.ok(resource);
			RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);

			return constraints.toHttpHeaders(response).build();
		} catch (IllegalArgumentException iae) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if the offset, limit or both are
			 * invalid.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50040,
				"Invalid value for offset and/or limit.", "Add valid offset and limit.", null, -1, iae);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		} finally {
			constraints.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService#getDeviceItems(java.lang.String)
	 */
	public Response getDeviceItems(String deviceID) {

		Device device = getDeviceInfo(deviceID);
		String objectClass = RequestContextUtils.getQueryParameterValue(request, "objectClass");

		// The objectClass query parameter narrows the items to that class. Without it, all items
		// of the device are returned.
		Set<FunctionalItem> deviceItems = objectClass != null ? device.getItems(objectClass) : device.getItems();

		// The "references" field is passed so that the item representations can use it as an
		// inheritable constraint.
		RepresentationConstraints constraints = getRepresentationConstraints("references");
		try {
			return constraints.toHttpHeaders(Response.ok(DeviceResourceFactory.getDeviceItemCollectionResource(itemsAccessor, device, deviceItems, constraints))).build();
		} finally {
			constraints.release();
		}
	}

	/**
	 * Sets the request context of the request currently being processed.
	 * 
	 * @param request the current HTTP request.
	 */
	void injectRequestContext(HttpServletRequest request) {
		// Every request-based method reads this field, so it must be set to the current request
		// before each call.
		this.request = request;
	}

	/**
	 * Validates specified device identifier.
	 * 
	 * @param deviceID the device identifier to be validated.
	 */
	private static void validateDeviceID(String deviceID) {
		// Null, empty and whitespace-only IDs are all rejected with 400 before any lookup takes
		// place.
		if (deviceID == null || deviceID.trim().length() == 0) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if device identifier is missing for the
			 * operation which should be performed over a single device.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50103, "Device identifier is missing!", null, null);
		}
	}

	/**
	 * Retrieves Device service instance by specified device identifier. It check if device with such identifier exists.
	 * If not an web application exception is thrown with such identifier, if exists it returns the device.
	 * 
	 * @param deviceID the identifier whose service instance must be retrieved.
	 * @return the device instance from the specified device identifier.
	 */
	private Device getDeviceInfo(String deviceID) {
		validateDeviceID(deviceID);

		// The lookup is made through the items accessor with Device.class, so only an item of that
		// type counts as found.
		Device device = itemsAccessor.getItem(deviceID, Device.class);
		if (device == null) {
			/*
			 * Throw web application exception with 404(Not Found) response code if device with given identifier cannot be
			 * found.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_NOT_FOUND, 50101, "No device found with identifier : " + deviceID, null,
				null);
		}
		// This is non-null whenever the method returns normally, because the not-found case
		// throws.
		return device;
	}

	/**
	 * Extracts representation constraints for the HTTP request which is currently being processed.
	 * 
	 * @param field a string denoting the field to be inheritable.
	 * @return valid representation constraints for the current request.
	 */
	private RepresentationConstraints getRepresentationConstraints(String field) {
		try {
			// The named field is handed to the constraint parser, and the no-argument overload
			// below omits it.
			return RepresentationConstraints.get(request, field);
		} catch (InvalidSyntaxException ise) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if the representation constraints
			 * expression has invalid syntax.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50021,
				"Representation constraints expression has invalid syntax : " + ise.getMessage(), null, null, -1, ise);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		}
	}

	/**
	 * Extracts representation constraints for the HTTP request which is currently being processed.
	 * 
	 * @return valid representation constraints for the current request.
	 */
	private RepresentationConstraints getRepresentationConstraints() {
		try {
			return RepresentationConstraints.get(request);
		} catch (InvalidSyntaxException ise) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if the representation constraints
			 * expression has invalid syntax.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50021,
				"Representation constraints expression has invalid syntax : " + ise.getMessage(), null, null, -1, ise);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		}
	}

	/**
	 * Initiates, creates device collection resource instance for the specified device information page.
	 * 
	 * @param offset the offset of the current page
	 * @param limit the limit of the current page (the count of the devices in the current page).
	 * @param name the device names filter.
	 * @param filter the filter string used to match device overall metadata.
	 * @param tags the device tags filter.
	 * @param constraints the representation constraints to be applied on the resource representation.
	 * @return the DeviceCollectionResource instance which represents the specified device page.
	 * @throws InvalidSyntaxException if the filter has invalid syntax.
	 */
	private DeviceCollectionResource getDevicesCollectionResourcePage(int offset, int limit, String name, String filter, Collection<String> tags, RepresentationConstraints constraints)
		throws InvalidSyntaxException {

		/* Extract the path from the HTTP request. */
		String path = request.getRequestURI().substring(request.getContextPath().length());
		/* Ensure that the path does not end with '/' and starts with '/' since we will make URI from it! */
		path = path.charAt(path.length() - 1) == '/' ? path.substring(0, path.length() - 1) : path;
		// The path must be non-empty here, because both checks index into it. A trailing '/' is
		// stripped first and a leading '/' added second, so "devices/" becomes "/devices". The
		// page links built from this URI then never contain "//".
		path = path.charAt(0) == '/' ? path : '/' + path;

		/* Prepare the base URI which will be used to list the different collection pages. */
		UriBuilder uri = UriBuilder.fromPath(path);
		if (filter != null) {
			uri.queryParam("filter", filter);
		}
		if (name != null) {
			uri.queryParam("name", name);
		}
		if (tags != null) {
			uri.queryParam("tags", BasicUtils.constructSimpleConstraintsString(tags));
		}

		/* The accessor is identified by the session and the request URI without representation constraints. */
		String accessorID = request.getSession().getId() + '-' + uri.build().toASCIIString();
		// The constraints are added only after the ID is built, so the pagination links keep them
		// while the accessor key does not.
		constraints.toQueryParameters(uri);

		/* Get (if exists!) the page accessor in order to provide different pages. */
		CollectionPageAccessor<String> accessor = pageService.getCollectionPageAccessor(accessorID, String.class);
		// Once an accessor exists for this ID, the stored UID list is reused as is. Devices
		// created after the first page request do not appear until a new accessor is built.
		if (accessor == null) {
			/* Get all devices matching the request parameters. */
			Collection<Device> devices = itemsAccessor.getItems(filter, name, tags, Device.class);
			// An empty result never stores an accessor. Offset 0 returns a link-only resource, and
			// any other offset is rejected because there is no page to point to.
			if (devices.isEmpty()) {
				if (offset != 0) {
					/*
					 * Throw web application exception with 400(Bad Request) response code if a non-zero offset is
					 * applied for an empty collection resource.
					 */
					ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50040,
						"Non zero offset cannot be applied to an empty collection resource.", "Set offset to zero or simply remove the pagination constraints from the request.", null,
						-1, null);
				}
				return DeviceResourceFactory.getDeviceCollectionResourceLink();
			} else {
				Collection<String> devicesIDs = new ArrayList<String>(devices.size());
				for (Device device : devices) {
					// Only UIDs are stored in the accessor, and each page turns them back into
					// devices at read time.
					devicesIDs.add(device.getUID());
				}

				/* Add accessor for the devices which matched the request parameters! */
				accessor = pageService.addCollectionPageAccessor(devicesIDs, request.getSession().getId(), accessorID);
			}
		}

		/* Get the appropriate devices page. */
		Collection<Device> devicesPage = getDevicesPage(accessor, offset, limit);
		/* Initialize collection resource instance specific fields. */
		DeviceCollectionResource resource = DeviceResourceFactory.getDeviceCollectionResource(itemsAccessor, deviceAdmin, devicesPage, constraints);
		/* Initialize pagination related fields. */
		PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, accessor.getCollection().size());

		return resource;
	}

	/**
	 * Initiates, creates postponed device delete collection resource instance for the specified device information
	 * page. It firstly tries to retrieve the pagination accessor instance which will be responsible for the fetching of
	 * the device IDs so we can construct devices page using them.
	 *
	 * @param offset the offset of the current page.
	 * @param limit the limit of the current page (the count of the devices in the current page).
	 * @param constraints the representation constraints to be applied on the resource representation.
	 * @return the PostponedDeviceDeleteCollectionResource instance which represents the specified device page.
	 */
	private PostponedDeviceDeleteCollectionResource getPostponedDeviceDeleteCollectionResourcePage(int offset, int limit,
		RepresentationConstraints constraints) {

		/* Extract the PATH from the HTTP request. */
		String path = request.getRequestURI().substring(request.getContextPath().length());
		/* Ensure that the PATH starts with '/' and ends with '/' since we will make URI from it! */
		path = path.charAt(0) == '/' ? path : '/' + path;
		// Unlike the device list, this path is made to end with '/'. An input of "postponed"
		// becomes "/postponed/".
		path = path.charAt(path.length() - 1) == '/' ? path : path + '/';

		/* Prepare the base URI which will be used to list the different collection pages. */
		UriBuilder uri = UriBuilder.fromPath(path);

		/* The accessor is identified by the session and the request URI without representation constraints. */
		String accessorID = request.getSession().getId() + '-' + uri.build().toASCIIString();
		constraints.toQueryParameters(uri);

		/* Get (if exists!) the page accessor in order to provide different pages. */
		CollectionPageAccessor<String> pageAccessor = pageService.getCollectionPageAccessor(accessorID, String.class);
		if (pageAccessor == null) {
			/* Get all devices in REMOVING state. */
			Collection<Device> devices;
			try {
				// All devices are fetched with no filter and narrowed by status here. Whatever the
				// accessor call throws for an absent filter is handled by returning null.
				devices = filterDevicesByStatus(itemsAccessor.getItems(null, null, null, Device.class), DeviceStatus.REMOVING);
			} catch (InvalidSyntaxException e) {
				return null;
			}
			if (devices.isEmpty()) {
				if (offset != 0) {
					/*
					 * Throw web application exception with 400(Bad Request) response code if a non-zero offset is
					 * applied for an empty collection resource.
					 */
					ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50040,
						"Non zero offset cannot be applied to an empty collection resource.", "Set offset to zero or simply remove the pagination constraints from the request.", null,
						-1, null);
				}
				return DeviceResourceFactory.getPostponedDeviceDeleteCollectionResourceLink();
			} else {
				Collection<String> devicesIDs = new ArrayList<String>(devices.size());
				for (Device device : devices) {
					devicesIDs.add(device.getUID());
				}

				/* Add accessor for the devices which are being removed! */
				pageAccessor = pageService.addCollectionPageAccessor(devicesIDs, request.getSession().getId(), accessorID);
			}
		}

		/* Get the appropriate devices page. */
		Collection<Device> devicesPage = getPostponedDeviceDeletePage(pageAccessor, offset, limit);
		/* Initialize collection resource instance specific fields. */
		PostponedDeviceDeleteCollectionResource resource = DeviceResourceFactory.getPostponedDeviceDeleteCollectionResource(
			itemsAccessor, deviceAdmin, devicesPage, constraints);
		/* Initialize pagination related fields. */
		PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, pageAccessor.getCollection().size());

		return resource;
	}

	/**
	 * Filter devices by devices status.
	 *
	 * @param devices devices to filter.
	 * @param status devices status.
	 * @return filtered devices.
	 */
	private static Collection<Device> filterDevicesByStatus(Collection<Device> devices, DeviceStatus status) {
		// The list is sized for the case where every device matches, and the input collection is
		// never modified.
		ArrayList<Device> result = new ArrayList<Device>(devices.size());
		for (Device device : devices) {
			// The status is compared by identity, which holds for enum constants.
			if (device.getStatus() == status) {
				result.add(device);
			}
		}
		return result;
	}

	/**
	 * Return devices page (Collection with devices according the offset and limit).
	 * 
	 * @param accessor the collection page accessor which is to be used to extract the IDs of currently filtered
	 *            devices.
	 * @param offset the offset of the requested filtered devices page.
	 * @param limit the limit of the current filtered devices page (count of filtered devices on it).
	 * @return Collection with requested device page.
	 */
	private Collection<Device> getDevicesPage(CollectionPageAccessor<String> accessor, int offset, int limit) {

		CollectionPage<String> deviceIDsPage;
		try {
			// An offset past the end of the snapshot, or a negative limit, is rejected by the
			// accessor and turned into a 400.
			deviceIDsPage = accessor.getPage(offset, limit);
		} catch (IllegalArgumentException e) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if offset is out of range or the limit
			 * is negative number.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50040,
				"Offset need to be in range and limit has to be a positive number.", "Make sure offset is in range and limit is positive number.", null, -1, e);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		}

		// Entries keep the order of the stored UIDs.
		Collection<Device> devicesPage = new ArrayList<Device>(deviceIDsPage.size());
		for (String deviceID : deviceIDsPage) {
			Device device = itemsAccessor.getItem(deviceID, Device.class);
			// A device removed since the snapshot was taken is skipped, so a page can hold fewer
			// than limit entries.
			if (device != null) {
				devicesPage.add(device);
			}
		}

		return devicesPage;
	}

	/**
	 * Returns postponed device delete collection page.
	 *
	 * @param accessor the collection page accessor which is to be used to extract the IDs of currently filtered
	 *            devices.
	 * @param offset the offset of the requested filtered devices page.
	 * @param limit the limit of the current filtered devices page (count of filtered devices on it).
	 * @return Collection with requested device page.
	 */
	private Collection<Device> getPostponedDeviceDeletePage(CollectionPageAccessor<String> accessor, int offset, int limit) {

		CollectionPage<String> deviceIDsPage;
		try {
			deviceIDsPage = accessor.getPage(offset, limit);
		} catch (IllegalArgumentException e) {
			/*
			 * Throw web application exception with 400(Bad Request) response code if offset is out of range or the limit
			 * is negative number.
			 */
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 50040,
				"Offset need to be in range and limit has to be a positive number.", "Make sure offset is in range and limit is positive number.", null, -1, e);
			/* This return statement is unreachable, but has to be present because of the Java compiler. */
			return null;
		}

		Collection<Device> devicesPage = new ArrayList<Device>(deviceIDsPage.size());
		for (String deviceID : deviceIDsPage) {
			Device device = itemsAccessor.getItem(deviceID, Device.class);
			// The status is checked again because a device in the snapshot may have left the
			// REMOVING state since the accessor was built.
			if (device != null && device.getStatus() == DeviceStatus.REMOVING) {
				devicesPage.add(device);
			}
		}

		return devicesPage;
	}

	/**
	 * Throws new web application exception if exists errors.
	 * 
	 * @param errors single or composite to be thrown if they are present.
	 */
	private static void throwWebApplicationException(List<ErrorDescription> errors) {

		// With no errors this does nothing, so the update continues and returns the device.
		if (errors.size() > 0) {
			if (errors.size() == 1) {
				ErrorDescriptionUtils.throwWebApplicationException(errors.get(0));
			} else {
				// Two or more errors are always sent as a 400, even when every nested error has
				// another status such as 403 or 500.
				ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
					"Multiple validation errors occurred while processing the resource representation!", "Please see the nested error descriptions for more details.", null, errors);
			}
		}
	}
}
