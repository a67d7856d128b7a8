/*
 * Read-only view of one event message: its topic, its timestamp, a property operation, and source,
 * key and data as string-to-string maps. EventService publishes the latest one as its notification
 * property.
 */
package com.zalnoren.mbs.services.onvif.da.items.events;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

@Name("Notification")
@Version("1.0.0")
@Description("Represents the Notification event message.")
@ProviderType
public interface Notification {
	
	@Description("Notification message topic")
	public String getTopic();
	
	/**
	 * Returns a boxed Long, so callers must allow for null.
	 */
	@Description("Timestamp when the event occured")
	public Long getTimestamp();
	
	@Description("Operation specifying property event")
	public PropertyOperation getPropertyOperation();
	
	@Description("Source")
	public Map<String, String> getSource();
	
	@Description("Key")
	public Map<String, String> getKey();
	
	@Description("Data")
	public Map<String, String> getData();
			
}
