package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Reports input events which are triggered by keys.
 */
@Item
@Name("Key Input")
@Version("1.0.1")
@Description("Reports input events which are triggered by keys.")
@ConsumerType
public interface KeyInput extends FunctionalItem {
	
	/**
	 * Represents the event. Each event can contain various {@link KeyInputAction actions} triggered by a key.
	 */
	@Property(type=KeyInputEvent.class, access="E")
	@Description("Represents the event.")
	String PROPERTY_EVENT = "event";

	/** Represents the supported events. */
	@Property
	@Description("Represents the supported events.")
	String PROPERTY_SUPPORTED_EVENTS = "supportedEvents";

	/**
	 * @return the supported events
	 * @throws IOException
	 *             if there is an I/O error getting the supported events
	 */
	Set<KeyInputEvent> getSupportedEvents() throws IOException;

}
