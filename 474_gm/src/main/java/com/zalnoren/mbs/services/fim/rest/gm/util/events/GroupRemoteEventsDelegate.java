package com.zalnoren.mbs.services.fim.rest.gm.util.events;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;

import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * A helper class that provides general functionality
 * for posting FIM Remote events to the local Event Admin.
 */
public class GroupRemoteEventsDelegate {
	
	/**
	 * Each post is asynchronous through postEvent, so the post methods do not wait for event
	 * handlers.
	 */
	private final EventAdmin eventAdmin;
	
	/**
	 * Used as a plain prefix, so it must already end with its separator; for example "a/b/" plus
	 * "ADDED" gives "a/b/ADDED".
	 */
	private final String topicsPackage;
	
	/**
	 * When this is "/m2m/fim/items", member events also carry memberObjectClass.
	 */
	private final String componentsResourcePath;
	
	private final String groupsResourcePath;
	
	/**
	 * Creates a new instance that will be used by a Group Resource 
	 * to send locally events about changes that are applied to the services
	 * it represents.
	 * @param eventAdmin the EventAdmin service instance to be used
	 * @param topicsPackage the package name part of event topics 
	 * @param groupsResourcePath the path of the resource collection 
	 * that deals with representation of groups
	 * @param componentsResourcePath the path of the resource collection 
	 * that deals with representation of components
	 */
	public GroupRemoteEventsDelegate(
			EventAdmin eventAdmin, 
			String topicsPackage, 
			String groupsResourcePath, 
			String componentsResourcePath) {
		
		// No argument is checked; a null eventAdmin only fails when the first event is posted.
		this.eventAdmin = eventAdmin;
		this.topicsPackage = topicsPackage;
		this.componentsResourcePath = componentsResourcePath;
		this.groupsResourcePath = groupsResourcePath;
	}
	
	/**
     * Creates and posts to local Event Admin a 
     * Group Added event for this Group Resource.
     * @param source the source event from which properties will be taken.
     */
	public void postGroupAddedEvent(Event source) {
		//Calculate the properties count for this event
		final String[] eventPropertyNames = source.getPropertyNames();
				
		//Create the event properties object
		final EventProperties eventProperties = 
				new EventProperties(eventPropertyNames.length - 1, 1f);
		
		// Source properties that are not mapped as common ones are copied unchanged under their
		// own names.
		for (final String eventPropertyName : eventPropertyNames) {
			
			final Object eventPropertyValue = source.getProperty(eventPropertyName);
			
			if (! mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties)) {
				eventProperties.put(eventPropertyName, eventPropertyValue);
			}
		}
		
		// The topic is the package prefix plus a fixed suffix, with no separator added here.
		postEvent(topicsPackage + "ADDED", eventProperties, source);
	}
	
	/**
     * Creates and posts to local Event Admin a 
     * Group Removed event for this Group Resource.
     * @param source the source event from which properties will be taken.
     */
	public void postGroupRemovedEvent(Event source) {
		//Calculate the properties count for this event
		final String[] eventPropertyNames = source.getPropertyNames();
				
		//Create the event properties object
		final EventProperties eventProperties = 
				new EventProperties(eventPropertyNames.length - 1, 1f);
		
		for (final String eventPropertyName : eventPropertyNames) {
			final Object eventPropertyValue = source.getProperty(eventPropertyName);
			
			if (! mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties)) {
				eventProperties.put(eventPropertyName, eventPropertyValue);
			}
		}
		
		postEvent(topicsPackage + "REMOVED", eventProperties, source);
	}
	
	/**
     * Creates and posts to local Event Admin a 
     * Group Updated event for this Group Resource.
     * @param source the source event from which properties will be taken.
     */
	public void postGroupUpdatedEvent(Event source) {	
		
		//Calculate the properties count for this event
		final String[] eventPropertyNames = source.getPropertyNames();
				
		//Create the event properties object
		final EventProperties eventProperties = 
				new EventProperties(eventPropertyNames.length - 1, 1f);
		
		for (final String eventPropertyName : eventPropertyNames) {
			final Object eventPropertyValue = source.getProperty(eventPropertyName);
			
			// Property-change keys are renamed for updated events only; the other post methods
			// drop them.
			if (! mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties)
				&& ! mapPropertyChangedEventProperty(eventPropertyName, eventPropertyValue, eventProperties)) {
				eventProperties.put(eventPropertyName, eventPropertyValue);
			}
		}
		
		postEvent(topicsPackage + "UPDATED", eventProperties, source);
	}
	
	/**
     * Creates and posts to local Event Admin a 
     * Child Added event for this Group Resource.
     * @param source the source event from which properties will be taken
     * @param child the child of this group resource about which the event will contain more info
     */
	public void postGroupChildAddedEvent(Event source, Group child) {
		//Calculate the properties count for this event
		final String[] eventPropertyNames = source.getPropertyNames();
				
		//Create the event properties object
		final EventProperties eventProperties = 
				new EventProperties(eventPropertyNames.length - 2, 1f);
				
		// add child id and href specific to this event
		addGroupChildEventProperties(child, eventProperties);
		
		// Child properties are added before the loop, so a source property with the same name,
		// such as "childId", would overwrite them.
		for (final String eventPropertyName : eventPropertyNames) {
			final Object eventPropertyValue = source.getProperty(eventPropertyName);
			
			// Property-change keys are dropped from child events because they only belong to
			// updated events.
			if (! mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties)
				&& ! skipPropertyChangedEventProperty(eventPropertyName)) {
				eventProperties.put(eventPropertyName, eventPropertyValue);
			}
		}
		
		postEvent(topicsPackage + "CHILD_ADDED", eventProperties, source);
	}
	
	/**
     * Creates and posts to local Event Admin a 
     * Child Removed event for this Group Resource.
     * @param source the source event from which properties will be taken
     * @param child the child of this group resource about which the event will contain more info
     */
	public void postGroupChildRemovedEvent(Event source, Group child) {
		//Calculate the properties count for this event
		final String[] eventPropertyNames = source.getPropertyNames();
				
		//Create the event properties object
		final EventProperties eventProperties = 
				new EventProperties(eventPropertyNames.length - 2, 1f);
		
		// add child id and href specific to this event
		addGroupChildEventProperties(child, eventProperties);
		
		for (final String eventPropertyName : eventPropertyNames) {
			final Object eventPropertyValue = source.getProperty(eventPropertyName);
			
			if (! mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties)
				&& ! skipPropertyChangedEventProperty(eventPropertyName)) {
				eventProperties.put(eventPropertyName, eventPropertyValue);
			}
		}
		
		postEvent(topicsPackage + "CHILD_REMOVED", eventProperties, source);
	}
	
	/**
     * Creates and posts to local Event Admin a 
     * Member Added event for this Group Resource.
     * @param source the source event from which properties will be taken
     * @param member the member of this group resource about which the event will contain more info
     */
	public void postGroupMemberAddedEvent(Event source, FunctionalItem member) {
		//Calculate the properties count for this event
		final String[] eventPropertyNames = source.getPropertyNames();
				
		//Create the event properties object
		final EventProperties eventProperties = 
				new EventProperties(eventPropertyNames.length - 1, 1f);
		
		// add member id and href specific to this event
		addGroupMemberEventProperties(member, eventProperties);
		
		// Member id and href go in first, so a source property with the same name replaces them.
		for (final String eventPropertyName : eventPropertyNames) {
			final Object eventPropertyValue = source.getProperty(eventPropertyName);
			
			if (! mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties)
				&& ! skipPropertyChangedEventProperty(eventPropertyName)) {
				eventProperties.put(eventPropertyName, eventPropertyValue);
			}
		}
		
		postEvent(topicsPackage + "MEMBER_ADDED", eventProperties, source);
	}
	
	/**
     * Creates and posts to local Event Admin a 
     * Member Removed event for this Group Resource.
     * @param source the source event from which properties will be taken
     * @param member the member of this group resource about which the event will contain more info
     */
	public void postGroupMemberRemovedEvent(Event source, FunctionalItem member) {
		//Calculate the properties count for this event
		final String[] eventPropertyNames = source.getPropertyNames();
				
		//Create the event properties object
		final EventProperties eventProperties = 
				new EventProperties(eventPropertyNames.length - 1, 1f);
		
		// add member id and href specific to this event
		addGroupMemberEventProperties(member, eventProperties);
		
		for (final String eventPropertyName : eventPropertyNames) {
			final Object eventPropertyValue = source.getProperty(eventPropertyName);
			
			if (! mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties)
				&& ! skipPropertyChangedEventProperty(eventPropertyName)) {
				eventProperties.put(eventPropertyName, eventPropertyValue);
			}
		}
		
		postEvent(topicsPackage + "MEMBER_REMOVED", eventProperties, source);
	}
	
	/**
	 * Posts an event with the given topic and properties to the local Event Admin,
	 * keeping the permissions of the source event if it is a SecurityEvent.
	 * @param topic the event topic
	 * @param remoteEventProperties the event properties to be posted
	 * @param source the source event
	 */
	private void postEvent(String topic, EventProperties remoteEventProperties, Event source) {
		
		// Instantiate outgoing remote event object
		if(source instanceof SecurityEvent) {
			// The source permissions are passed on, so the reposted event keeps the access limits
			// of the original.
			final SecurityEvent securityEvent = (SecurityEvent) source;
			
			// post the outgoing remote event to the local EventAdmin
			eventAdmin.postEvent(new SecurityEvent(topic, (java.util.Dictionary) remoteEventProperties, securityEvent.getPermissions()));
		} else {
			// post the outgoing remote event to the local EventAdmin
			eventAdmin.postEvent(new Event(topic, (java.util.Dictionary) remoteEventProperties));
		}
	}
	
	/**
	 * Analyzes the name and value of an event property originating form the source
	 * event and maps it into an existing disposable event properties dictionary instance 
	 * in case it refers to one of the properties available to all FIM item-specific events
	 * @param eventPropertyName a name of a property contained by the source event
	 * @param eventPropertyValue the value of the event property whose name is read
	 * @param remoteEventProperties the dictionary containing the properties to be included 
	 * in the posted remote event
	 * @return true if the event property has been handled as a common property,
	 * false if it has not been propagated to the properties of the new remote event
	 */
	private boolean mapCommonEventProperty(String eventPropertyName, Object eventPropertyValue, 
			EventProperties remoteEventProperties) {
		
		// "uid" expands into two properties, "id" and a group href; for groupsResourcePath
		// "/groups" and id "g1" the href is "/groups/g1".
		if ("uid".equals(eventPropertyName)) {
			// The cast expects a String value; any other type throws ClassCastException and the
			// event is not posted.
			final String groupID = (String) eventPropertyValue;
			
			remoteEventProperties.put("id", groupID);
			remoteEventProperties.put("href", 
					UriBuilder.fromPath(this.groupsResourcePath).segment(groupID).build());
			return true;
		} else if ("name".equals(eventPropertyName)) {

			remoteEventProperties.put("name", eventPropertyValue);
			return true;
		} else if ("tags".equals(eventPropertyName)) {

			remoteEventProperties.put("tags", eventPropertyValue);
			return true;
		} else if (Constants.OBJECTCLASS.equals(eventPropertyName) 
				|| "factory.uid".equals(eventPropertyName)) {
			// objectClass and factory.uid do not need to be included in any of
			// the delivered events and we are not interested in
			// the value of these properties so we skip them both.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Renames the dotted property-change keys to camelCase names and returns true when it handled
	 * one.
	 */
	private static boolean mapPropertyChangedEventProperty(String eventPropertyName, Object eventPropertyValue, 
			EventProperties remoteEventProperties) {
		
		if ("property.name".equals(eventPropertyName)) {
			remoteEventProperties.put("propertyName", eventPropertyValue);
			return true;
		} else if ("property.value.old".equals(eventPropertyName)) {
			remoteEventProperties.put("propertyValueOld", eventPropertyValue);
			return true;
		} else if ("property.value.new".equals(eventPropertyName)) {
			remoteEventProperties.put("propertyValueNew", eventPropertyValue);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds the id and href of the given Group Child 
	 * to the properties of a Group Child event.
	 * @param child Group Child instance obtained from Groups service
	 */
	private void addGroupChildEventProperties(Group child, EventProperties remoteEventProperties) {
		
		final String childID = child.getUID();
		
		remoteEventProperties.put("childId", childID);
		// A child href is always built from the groups path, because children are themselves
		// groups.
		remoteEventProperties.put("childHref", UriBuilder.fromPath(this.groupsResourcePath).segment(childID).build());
	}
	
	/**
	 * Adds the id and href of the given Group Member 
	 * to the properties of a Group Member event.
	 */
	private void addGroupMemberEventProperties(FunctionalItem component, EventProperties remoteEventProperties) {
		
		final String componentID = component.getUID();
		
		// The object class is read whether or not it is added below.
		List<String> memberObjectClass = component.getObjectClass();
		
		remoteEventProperties.put("memberId", componentID);
		remoteEventProperties.put("memberHref", 
				UriBuilder.fromPath(componentsResourcePath).segment(componentID).build());
		
		// add member object class only when is working with FIM items
		if("/m2m/fim/items".equals(componentsResourcePath)) {
			// Object classes are added only for the items collection path, so member events under
			// any other path leave them out.
			remoteEventProperties.put("memberObjectClass", memberObjectClass);
		}
	}
	
	/**
	 * Analyzes the name of an event property originating from the source
	 * event and checks if it refers to one of the event properties available only to
	 * Property Changed FIM events
	 * @param eventPropertyName the name of the event property
	 * @return true if the event has to be excluded from its usage inside another
	 * FIM item-specific remote events, false otherwise
	 */
	private static boolean skipPropertyChangedEventProperty(String eventPropertyName) {
		// The names must stay the same as those in mapPropertyChangedEventProperty, or some
		// property-change data would leak into non-update events.
		return "property.name".equals(eventPropertyName) 
				|| "property.value.old".equals(eventPropertyName)
				|| "property.value.new".equals(eventPropertyName);
	}
	
}
