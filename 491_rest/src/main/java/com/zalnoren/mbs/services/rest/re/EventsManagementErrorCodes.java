package com.zalnoren.mbs.services.rest.re;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines error codes associated with the events management service.
 * 
 */
@ProviderType
public interface EventsManagementErrorCodes
{
    /**
     * The Events Management Service is temporarily unavailable.
     */
    public static final int EVENTS_MANAGEMENT_SERVICE_UNAVAILABLE = 50400;

    /**
     * The requested resource is not a valid or active subscription identifier in this scope.
     */
    public static final int EVENT_SUBSCRIPTION_NOT_FOUND = 50401;

    /**
     * The event subscription rejected due to reasons other than the illegal identifier, future events filter,
     * duplicate, conflict or resource exhaustion.
     */
    public static final int EVENT_SUBSCRIPTION_REJECTED = 50403;

    /**
     * The subscription identifier to be created is illegal. It must be a nonempty, unique relative path identifier.
     */
    public static final int ILLEGAL_EVENT_SUBSCRIPTION_IDENTIFIER = 50402;

    /**
     * The subscription criteria is illegal. It must be a valid TopicPermission name
     */
    public static final int ILLEGAL_EVENT_SUBSCRIPTION_CRITERIA = 50103;
}
