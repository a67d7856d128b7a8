package com.zalnoren.mbs.services.rest.re;

import com.zalnoren.mbs.services.rest.BasicResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Top level structure of event management resource.
 * Represents a resource of type "re".
 */
@XmlType(name = "re")
@XmlRootElement(name = "re")
public class EventsManagementResource extends BasicResource
{
    /**
     * Serialized as required, non-nillable elements, so both links must be set before marshalling,
     * as the factory does.
     */
    private DiscoveryLink subscriptions;
    private DiscoveryLink events;

    /**
     * Kept out of XML output. It is not read or written anywhere in this class.
     */
    @XmlTransient
    private boolean satisfied;

    /**
     * Creates a new empty events management base resource.
     */
    public EventsManagementResource()
    {
    }

    /**
     * Returns the link that points to the subscriptions collection resource.
     */
    @XmlElement(required = true, name = EventsManagementResourceFields.SUBSCRIPTIONS, nillable = false)
    public DiscoveryLink getSubscriptions()
    {
        return subscriptions;
    }

    /**
     * Sets a link that points to the subscriptions collection resource.
     *
     * @param subscriptions the link to the subscriptions collection resource.
     */
    public void setSubscriptions(DiscoveryLink subscriptions)
    {
        this.subscriptions = subscriptions;
    }

    /**
     * Returns the link that points to the event collection resource.
     */
    @XmlElement(required = true, name = EventsManagementResourceFields.EVENTS, nillable = false)
    public DiscoveryLink getEvents()
    {
        return events;
    }

    /**
     * Sets a link that points to the event collection resource.
     *
     * @param events the link to the event collection resource.
     */
    public void setEvents(DiscoveryLink events)
    {
        this.events = events;
    }
}
