package com.zalnoren.mbs.services.rest.re.subscriptions;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The purpose of this class is to be used when the client needs to describe the topics and the filter of resource event subscriptions. 
 * This class provides the selection criteria for the event resources that will be collected.
 *  
 * <p>For example, a JSON request:
 * <pre>
 * {
 * 	"criteria": [
 *      {
 *        "topics": [
 *          "resources/*"
 *        ],
 *        "filter": "(tags~=inbox)"
 *      }
 *    ]
 *  }
 * </pre>
 * 
 * Or the XML request:
 * <pre>
 * <subscription>
 * 	<criteria>
 * 		<topics>resources/*</topics>
 *    </criteria>
 * </subscription>
 * </pre>
 * 
 * @see com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionResource
 */ 
@XmlType(name = "criterion")
@XmlRootElement(name = "criterion")
public class EventSubscriptionCriterionDescription {

	/**
	 * <code>topics</code> - The collection of subscription topics.
	 * <code>filter</code> - The filter applied to the subscription.
	 */
	private Collection<String> topics;
	/**
	 * A null filter is left out of the output, since the filter element is optional while topics
	 * are required.
	 */
	private String             filter;
	
	/**
	 * <p>Gets the subscription topics.</p>
	 * <p>For example, topic names could be:</p>
	 * <ul>
	 * <li><code>my/simple/topic</code></li>
	 * <li><code>javax/cool/*</code></li>
	 * <li><code>deeply/nested/hierarchic/topic</code></li>
	 * <li><code>hardware/features/*</code></li>
	 * <li><code>sensors/*</code></li>
	 * </ul>
	 * @return The collection of the subscription topics.
	 */
    @XmlElement(name = EventSubscriptionResourceFields.CRITERION_DESCRIPTION_TOPICS, required = true)
    public Collection<String> getTopics() {
        // The stored collection itself is returned, so callers share it with this object; it is
        // null until set.
        return topics;
    }

    /**
     * Sets the collection of subscription topics.
     * @param topics Topics collection.
     */
	public void setTopics(Collection<String> topics) {
		// The collection is stored by reference, not copied, so later changes by the caller show
		// up here.
		this.topics = topics;
	}

	/**
	 * Gets the filter of some resource event subscription.
	 * @return The filter of some resource event subscription.
	 */
	@XmlElement(name = EventSubscriptionResourceFields.CRITERION_DESCRIPTION_FILTER, required = false)
	public String getFilter() {
		// Returns null when no filter was given.
		return filter;
	}

	/**
	 * Sets the filter for some resource event subscription.
	 * @param filter The filter for some resource event subscription.
	 */
	public void setFilter(String filter) {
		// Null is accepted and means no filter.
		this.filter = filter;
	}
	
}
