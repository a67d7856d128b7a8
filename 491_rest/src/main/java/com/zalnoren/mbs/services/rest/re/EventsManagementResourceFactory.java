package com.zalnoren.mbs.services.rest.re;

import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;
import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;
import com.zalnoren.mbs.services.rest.re.events.EventResource;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.osgi.service.event.Event;

/**
 * Provides methods for initialization and default values of RE resources.
 */
public final class EventsManagementResourceFactory
{

    /**
     * The resource specification version implemented by this
     * implementation.
     */
    public static final String SPECIFICATION_VERSION = "1.0.0";

    /**
     * Static factory only; no instances.
     */
    private EventsManagementResourceFactory()
    {
    }

    /**
     * An array containing the versions of the specification that are
     * compatible with this implementation. Sorted from more specific towards
     * the least.
     */
    public static final String[] COMPATIBLE_SPECIFICATION_VERSIONS =
    {
           "1.0.0"
    };

    /**
     * An implementation-specific version of this implementation.
     */
    public static final String IMPLEMENTATION_VERSION = "1.0.0";

    /**
     * An array containing the compatible implementation versions with this implementation.
     * Sorted from more specific towards the least.
     */
    public static final String[] COMPATIBLE_IMPLEMENTATION_VERSIONS =
    {
            "1.0.0"
    };
    
    /** 
     * The URI of the version resource
     */
	public static final URI VERSION_RESOURCE_URI = UriBuilder.fromPath(EventsManagementConstants.VERSION_RESOURCE_PATH).build();
	/** 
     * The URI of the base resource
     */
	public static final URI BASE_RESOURCE_URI = UriBuilder.fromPath(EventsManagementConstants.BASE_RESOURCE_PATH).build();
	/** 
     * The URI of the event resource
     */
	public static final URI EVENT_RESOURCE_URI = UriBuilder.fromPath(EventsManagementConstants.EVENTS_RESOURCE_PATH).build();
	/** 
     * The URI of the subscription resource
     */
	public static final URI SUBSCRIPTION_RESOURCE_URI = UriBuilder.fromPath(EventsManagementConstants.SUBSCRIPTIONS_RESOURCE_PATH).build();

    /**
     * Creates a new resource representing the Events Management Service base endpoint
     *
     * @return returns a new resource of type <code>EventsManagementResource</code>
     */
    public static EventsManagementResource getEventsManagementResource()
    {
        EventsManagementResource eventManagementResource = new EventsManagementResource();
        // The href and both discovery links are all set, since the link elements are declared
        // required.
        eventManagementResource.setHref(BASE_RESOURCE_URI);
        eventManagementResource.setEvents(getEventDiscoveryLink());
        eventManagementResource.setSubscriptions(getSubscriptionsDiscoveryLink());
        return eventManagementResource;
    }

    /**
     * Creates a new resource representing version information for this implementation of the underlying specification
     *
     * @return returns a new resource of type <code>VersionResource</code>
     */
    public static VersionResource getVersionResource()
    {
        VersionResource versionResource = new VersionResource();
        versionResource.setHref(VERSION_RESOURCE_URI);
        versionResource.setSpecificationVersion(SPECIFICATION_VERSION);
        versionResource.setImplementationVersion(IMPLEMENTATION_VERSION);
        versionResource.setCompatibleSpecificationVersions(COMPATIBLE_SPECIFICATION_VERSIONS);
        versionResource.setCompatibleImplementationVersions(COMPATIBLE_IMPLEMENTATION_VERSIONS);
        return versionResource;
    }
    
    /**
     * Creates a new resource representing event
     *
     * @return returns a new resource of type <code>EventResource</code>
     */
    public static EventResource getEventResource(Event event, int sequenceNumber, String subscriptionId)
    {
    	EventResource eventResource = getEventResource(event, sequenceNumber);
    	// This runs after the base resource is built and relies on getProperties returning the map
    	// set there, so the id is added to the same properties. It overwrites any event property
    	// with the same name.
    	eventResource.getProperties().put(EventsManagementConstants.EVENT_PROPERTY_SUBSCRIPTION_ID, subscriptionId);
    	return eventResource;
    }
    
    /**
     * Creates a new resource representing event
     *
     * @return returns a new resource of type <code>EventResource</code>
     */
    public static EventResource getEventResource(Event event, int sequenceNumber)
    {
    	EventResource eventResource = new EventResource();
		String topic = event.getTopic();
		Map<String, Object> eventProperties = new HashMap<String, Object>();
		String[] propsNames = event.getPropertyNames();
		// Every property the event reports that JSON can carry is copied by name into a new map, so
		// this map is independent of the event (a service reference or bundle is left out).
		for (int i = 0; i < propsNames.length; i++)
		{
			String propertyName = propsNames[i];
			if (RemoteEventsUtil.isJsonSerializable(event.getProperty(propertyName), new ArrayList<Object>()))
				eventProperties.put(propertyName, event.getProperty(propertyName));
		}
		//remove the original event topic property
		eventProperties.remove("event.topics");
		// This is added after the event's own properties are copied, so it overwrites any event
		// property that is also named "sequence".
		eventProperties.put(EventsManagementConstants.EVENT_PROPERTY_SEQUENCE, new Integer(sequenceNumber));
		eventResource.setTopic(topic);
		eventResource.setProperties(eventProperties);
		return eventResource; 
    }    

    /**
     * Creates new discovery link that points to the events service
     *
     * @return returns a new resource of discovery link
     */
    private static DiscoveryLink getEventDiscoveryLink()
    {
        DiscoveryLink eventDiscoveryLink = new DiscoveryLink();
        eventDiscoveryLink.setHref(EVENT_RESOURCE_URI);
        // Concatenated text, so each fragment needs its own spacing.
        eventDiscoveryLink.setDescription("Locates the event management service URI space. " +
                "Resources that represent available events " +
                " are located as sub resources of the events resource.");
        eventDiscoveryLink.setMethod(DiscoveryLink.Method.GET);
        return eventDiscoveryLink;
    }

    /**
     * Creates new discovery link that points to the event subscriptions service
     *
     * @return returns a new resource of discovery link
     */
    private static DiscoveryLink getSubscriptionsDiscoveryLink()
    {
        DiscoveryLink subscriptionDiscoveryLink = new DiscoveryLink();
        subscriptionDiscoveryLink.setHref(SUBSCRIPTION_RESOURCE_URI);
        subscriptionDiscoveryLink.setDescription("Locates the subscription management service URI space. " +
                "Resources that represent the subscriptions are located as sub resources of the subscriptions resource.");
        subscriptionDiscoveryLink.setMethod(DiscoveryLink.Method.GET);
        return subscriptionDiscoveryLink;
    }
}
