/*
 * Declares an event service item that exposes the last notification as a Notification-typed
 * property. It offers one operation, getEventProperties, which returns the topics and filter
 * dialects as EventProperties and may fail with IOException.
 */
package com.zalnoren.mbs.services.onvif.da.items.events;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@Item
@Name("EventService")
@Version("1.0.0")
@Description("Represents the Event Service Functional Item.")
@ProviderType
public interface EventService extends FunctionalItem {
				
	@Property(type=Notification.class, access="E")
	@Description("Representing the last message.")
	public static final String PROPERTY_NOTIFICATION = "notification";
					
	/**
	 * Holds the operation's name, which matches the getEventProperties method below, so the two
	 * must be renamed together.
	 */
	public static final String OPERATION_GET_EVENT_PROPERTIES = "getEventProperties";
	@Operation
	@Description("Retrieve the supported event topics and filter dialects from the device")
	public EventProperties getEventProperties() throws IOException;
	
}
