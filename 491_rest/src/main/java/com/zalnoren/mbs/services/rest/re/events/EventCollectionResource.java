package com.zalnoren.mbs.services.rest.re.events;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a special resource class used by the Web Service to collect events received for a subscription.
 */ 
@XmlType(name = "events")
@XmlRootElement(name = "events")
public class EventCollectionResource extends BasicResource {

	/**
	 * <code>entries</code> - A reference to the collection of event resources to add to the event collection resource.  
	 */
	private Collection<EventResource> entries;

	/**
	 * @return The collection with the received events.
	 */
    @XmlElement(name = "entries", required = false)
    public Collection<EventResource> getEntries() {
        // The collection is returned as stored, so changes made through it show in this resource;
        // null means no entries were set.
        return entries;
    }

    /**
     * @param entries The collection of EventResource objects.
     */
    public void setEntries(Collection<EventResource> entries) {
        // The given collection is kept as is, not copied, so later changes by the caller are seen
        // here.
        this.entries = entries;
    }

}
