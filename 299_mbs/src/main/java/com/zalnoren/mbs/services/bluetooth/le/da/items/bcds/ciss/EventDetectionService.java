package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Exposed as the "EventDetectionService" functional item; its single property carries a whole
 * EventDetectionConfiguration rather than separate fields.
 */
@Item
@Name("EventDetectionService")
@Version("1.0.0")
@Description("Configures the EventDetectionService GATT Service.")
@ProviderType
public interface EventDetectionService extends FunctionalItem {

    /** The EventDetectionConfiguration characteristic. **/
    @Property(access="RWE")
    @Description("The selected event detection configuration.")
    final static String PROPERTY_EVENT_DETECTION_CONFIGURATION = "eventDetectionConfiguration";

    /**
     * Gets the selected event detection configuration.
     * @return the event detection configuration
     * @throws IOException Thrown if the value cannot be read.
     */
    EventDetectionConfiguration getEventDetectionConfiguration() throws IOException;

    /**
     * Set the event detection configuration
     * @param config Event detection configuration
     * @throws IOException Thrown if the value cannot be set.
     */
    void setEventDetectionConfiguration(final EventDetectionConfiguration config) throws IOException;
}
