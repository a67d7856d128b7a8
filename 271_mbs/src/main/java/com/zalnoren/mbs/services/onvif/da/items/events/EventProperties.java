/*
 * Read-only view of event capabilities: topics mapped to MessageDescription, whether that topic
 * set is fixed, and lists of supported dialect identifiers.
 */
package com.zalnoren.mbs.services.onvif.da.items.events;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

@Version("1.0.0")
@ProviderType
public interface EventProperties {
	
	Map<String, MessageDescription> getTopicSet();
	
	boolean isFixedTopicSet();
	
	List<String> getTopicExpressionDialects();
	
	List<String> getMessageContentFilterDialects();
	
	List<String> getProducerPropertiesFilterDialects();
	
}
