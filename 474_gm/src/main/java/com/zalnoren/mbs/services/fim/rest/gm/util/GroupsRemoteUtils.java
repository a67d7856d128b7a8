package com.zalnoren.mbs.services.fim.rest.gm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.rest.IdentifiableResource;
import com.zalnoren.mbs.services.rest.error.ErrorDescription;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.PathSegment;

import org.osgi.framework.InvalidSyntaxException;

/**
 * This is an utility class that provides various helper methods
 * for Group Resources processing.
 */
public final class GroupsRemoteUtils {

	/**
	 * The class only offers static helpers, so the private constructor keeps it from being
	 * instantiated.
	 */
	private GroupsRemoteUtils() {
	}
	
	/**
	 * Performs validation for non emptiness of the group id parameter.
	 * @param groupID the group identifier to be validated.
	 * @return the validated group identifier.
	 */
	public static String validateGroupID(String groupID) {
		// A blank id such as "  " fails here too, because trim() is checked rather than the raw
		// length.
		if (groupID == null || groupID.trim().isEmpty()) {
			// The throw happens inside the helper, so control never reaches the return below on
			// invalid input.
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_BAD_REQUEST, 
					50303, 
					"Group identifier is missing or empty string!", 
					"Group identifier must be one non empty instance of String.", 
					null);
		}
		// The id is returned untrimmed, so surrounding spaces stay part of what later lookups
		// receive.
		return groupID;
	}
	
	/**
	 * Finds a Group item by given path and performs null check on the found item.
	 * @param itemsAccessor the FIM items accessor that will be used to find the item.
	 * @param groupID the id of the Group to be found.
	 * @return the found Group item
	 * @throws WebApplicationException <ul>
	 * <li>if groupID is null, empty or a Functional Item found for this 
	 * path is not a Group (HTTP 400 BAD REQUEST)</li>
	 * <li>if no Functional Item exists for groupID 
	 * (HTTP 404 RESOURCE NOT FOUND)</li>
	 * </ul> 
	 */
	public static Group getGroup(ItemsAccessor itemsAccessor, String groupID) throws WebApplicationException {
		
		//validate groupID parameter: non null, non empty
		validateGroupID(groupID);
		
		Group group = null;
		try {
			// The accessor signals a type mismatch with IllegalArgumentException, so the catch
			// below turns that into a 400 instead of a cast failure.
			group = itemsAccessor.getItem(groupID, Group.class);
		} catch (IllegalArgumentException e) {
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_BAD_REQUEST, 
					50303, 
					"Identifier " + groupID + " does not represent group", 
					null, 
					null);
		}
		
		//check created group object: non null
		if(group == null) {
			// A null result here means nothing exists for the id, so 404 is used, unlike the 400
			// for a wrong type.
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_NOT_FOUND, 
					50301, 
					"No group found with identifier " + groupID, 
					null, 
					null);
		}
		return group;
	}
	
	/**
	 * Validates the path segment within group membership input and returns its String representation
	 * @param componentID the id of the component to be validated.
	 * @return the string representation of the validated group component identifier.
	 */
	public static String validateComponentID(List<PathSegment> componentID) {
		
		//Exactly one path segment is expected so if not matching treat 
		//any number different than 1 as error and return 400 HTTP code to the client
		if(componentID == null || componentID.isEmpty()
				|| componentID.size() > 1
				|| componentID.get(0) == null) {
			
			// Null, empty, more than one segment, or a null first segment all get the same 400 and
			// code 50324.
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_BAD_REQUEST, 
					50324, 
					"Membership component identifier is missing or empty string!", 
					"Member identifier must be one non empty instance of String", 
					null);
		}
		
		// The segment's toString() form is checked again, so a segment that renders blank is
		// rejected as well.
		return validateComponentID(componentID.get(0).toString());
	}
	
	/**
	 * Performs validation for non emptiness of the group component id parameter.
	 * @param componentID the group component identifier to be validated.
	 * @return the validated group component identifier.
	 */
	public static String validateComponentID(String componentID) {
		
		if(componentID == null || componentID.trim().isEmpty()) {
			
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_BAD_REQUEST, 
					50324, 
					"Membership component identifier is missing or empty string!", 
					"Member identifier must be one non empty instance of String", 
					null);
		}

		return componentID;
	}
	
	/**
	 *  Finds a FIM item by given ID and specified type of the component item and performs 
	 *  null check on the found item.
	 * @param itemsAccessor the FIM items accessor that will be used to find the item.
	 * @param componentID the identifier of the item to be found.
	 * @param componentType the service interface that this component item must implement.
	 * @return the found functional item if that implements the specified with componentType 
	 * parameter interface.
	 * @throws WebApplicationException <ul>
	 * <li>if the componentID does not identify a FIM item that implements the interface represented 
	 * by componentType</li>
	 * <li>if no Functional Item exists for componentID (HTTP 404 RESOURCE NOT FOUND)</li>
	 * </ul>
	 */
	public static <T> T getComponent(
			ItemsAccessor itemsAccessor, 
			String componentID, 
			Class<T> componentType) throws WebApplicationException {
		
		//validate componentID parameter: non null, non empty
		validateComponentID(componentID);
		
		//check if a FIM item is accepted by given componentType
		T item = null;
		try {
			// The accessor is relied on to return an instance of componentType or throw.
			item = itemsAccessor.getItem(componentID, componentType);
		} catch (IllegalArgumentException e) {
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_BAD_REQUEST, 
					50324,
					"Membership component identifier "
					+ componentID
					+ " does not represent instance of "
					+ componentType.getName(), 
					null, 
					null);
		}
		
		//check created item object: non null
		if(item == null) {
			// Code 50323 separates a missing component from a type mismatch (50324) so clients can
			// tell them apart.
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_NOT_FOUND,
					50323, 
					"No component found with identifier " + componentID, 
					null, 
					null);
		}
		
		return item;
	}
	
	/**
	 * A bad constraints expression in the request becomes a 400 with code 50021, and the syntax
	 * exception is kept as the cause.
	 */
	public static RepresentationConstraints getRepresentationConstraints(HttpServletRequest request) throws WebApplicationException {
		
		RepresentationConstraints constraints = null;
		try {
			constraints = RepresentationConstraints.get(request);
		} catch (InvalidSyntaxException ise) {
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_BAD_REQUEST, 
					50021, 
					"Representation constraints expression has invalid syntax: " + ise.getMessage(), 
					null, 
					null, 
					-1,
					ise);
		}
		return constraints;
	}
	
	/**
	 * Same as the single-argument form, but the constraints are read for the given field.
	 */
	public static RepresentationConstraints getRepresentationConstraints(HttpServletRequest request, String field) throws WebApplicationException {
		
		RepresentationConstraints constraints = null;
		try {
			constraints = RepresentationConstraints.get(request, field);
		} catch (InvalidSyntaxException ise) {
			ErrorDescriptionUtils.throwWebApplicationException(
					HttpURLConnection.HTTP_BAD_REQUEST, 
					50021, 
					"Representation constraints expression has invalid syntax: " + ise.getMessage(), 
					null, 
					null, 
					-1,
					ise);
		}
		return constraints;
	}
	
	/**
	 * Throws a WebApplicationException describing the given errors
	 * if the list of errors is non empty.
	 */
	public static void processCompositeError(List<ErrorDescription> errors) {
		
		// An empty list returns normally; a null list is not accepted and throws
		// NullPointerException.
		if(! errors.isEmpty()) {
			//prepare a response information for the client
			if(errors.size() == 1) {
				// A single error is rethrown as it is, so the client does not get a wrapper with
				// one nested entry.
				ErrorDescriptionUtils.throwWebApplicationException(errors.get(0));
			} else {
				ErrorDescriptionUtils.throwWebApplicationException(
						HttpURLConnection.HTTP_BAD_REQUEST, 
						"Multiple validation errors occured while processing the resource representation!", 
						"Please see the nested error descriptions for more details.", 
						null, 
						errors);
			}
		}
	}
	
	/**
	 * Every field is written on each call, so a reused resource never keeps a value that the
	 * constraints exclude.
	 */
	public static void initIdentifiableResourceFields(IdentifiableResource resource, URI href, FunctionalItem item, RepresentationConstraints constraints) {
		
		//fields not included by the representation constraints are reset to null
		if(constraints.include("href")) {
			resource.setHref(href);
		} else {
			resource.setHref(null);
		}
		
		if(constraints.include("id")) {
			resource.setId(item.getUID());
		} else {
			resource.setId(null);
		}
		
		if(constraints.include("name")) {
			resource.setName(item.getName());
		} else {
			resource.setName(null);
		}

		if(constraints.include("tags")) {
			resource.setTags(item.getTags());
		} else {
			resource.setTags(null);
		}
	}

}
