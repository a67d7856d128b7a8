package com.zalnoren.mbs.services.rest.re.subscriptions;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The class is intended to be used as a reference to the fields used in EventSubscriptionResource class.
 * 
 * @see EventSubscriptionResource
 */
@ProviderType
public interface EventSubscriptionResourceFields {
	
	/**
	 * Used as a reference to the name of the criteria field.
	 */
	String CRITERIA = "criteria";
	
	/**
	 * Used as a reference to the name of the topics field.
	 */
	String CRITERION_DESCRIPTION_TOPICS = "topics";
	
	/**
	 * Used as a reference to the name of the filter field.
	 */
	String CRITERION_DESCRIPTION_FILTER = "filter";

}
