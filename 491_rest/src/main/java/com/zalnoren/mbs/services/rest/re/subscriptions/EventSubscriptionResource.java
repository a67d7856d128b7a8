package com.zalnoren.mbs.services.rest.re.subscriptions;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used as an event subscription resource data representation of the Web Service.

 * A client describes which event resources should be collected by providing criteria. Each criterion consists of topics and an additional
 * filter. For example, a JSON request: 
 * <pre>
 * {
 *   "criteria": [
 *      {
 *        "topics": [
 *          "resources/*"
 *        ],
 *        "filter": "(tags~=inbox)"
 *      }
 *    ]
 *  }
 * </pre>
 * Or:
 * <pre>
 *   <subscription>
 *   	<criteria>
 *   		<topics>resources/*</topics>
 *   		<filter>(tags~=inbox)</filter>
 *      </criteria>
 *   </subscription>
 * </pre>
 * 
 * @see com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionCriterionDescription
 */ 
@XmlType(name = "subscription")
@XmlRootElement(name = "subscription")
public class EventSubscriptionResource extends BasicResource {
	/**
	 * <code>id</code> - The ID of the subscription - an unique string ID describing the subscription.
	 * <br><code>gatewayId</code> - The ID of the gateway servicing the event collection.
	 * <br><code>criteria</code> - The collection containing the criteria describing which resource events
	 * should be collected. At least one criterion needs to be defined.
	 * <br>The <code>satisfied</code> flag of the subscription.
	 * @see EventSubscriptionCriterionDescription
	 */
	private String   						id = null;
	/**
	 * The id and gatewayId are optional elements, while criteria is marked required in the binding
	 * below.
	 */
	private String   						gatewayId;
	private Collection<EventSubscriptionCriterionDescription> criteria;
    /**
     * Marked transient so the satisfied flag is never written to or read from the XML or JSON
     * form.
     */
    @XmlTransient
	private boolean  satisfied;
	
	/**
	 * Gets the subscription ID.
	 * @return The subscription ID.
	 */
    @XmlElement(name = "id", required = false)
    public String getId() {
        // Null until an ID is assigned, since the field starts as null.
        return id;
    }

	/**
	 * Sets the subscription ID.
	 * @param id The subscription ID.
	 */
    public void setId(String id) {
    	// The ID is stored as given, with no check for null or uniqueness.
    	this.id = id;
    }

    /**
     * The ID of the gateway servicing the event collection.
     * @return The ID of the gateway servicing the event collection.
     */
    @XmlElement(name = "gatewayId", required = false)
    public String getGatewayId() {
        // Returns null when no gateway ID was set.
        return gatewayId;
    }

    /**
     * Sets the subscription gateway ID.
     * @param gateway The gateway ID.
     */    
    public void setGatewayId(String gateway) {
        this.gatewayId = gateway;
    }
    
    /**
     * Gets the list of subscription criteria.
     * @return The collection of event subscription criteria.
     */
    @XmlElement(name = EventSubscriptionResourceFields.CRITERIA, required = true)
    public Collection<EventSubscriptionCriterionDescription> getCriteria() {
        // The stored collection is returned as is and shared with the caller.
        return criteria;
    }
    
    /**
     * @param criteria The collection of event subscription criteria.
     */
    public void setCriteria(Collection<EventSubscriptionCriterionDescription> criteria) {
        // Stored by reference and not checked, so an empty or null collection is kept as given.
        this.criteria = criteria;
    }

}
