package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.NotificationStatus;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command class for device notifications.
 *
 */
@Item
@Name("Z-Wave Notification")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Notification Command Class for version 3 and higher. The Notification Command Class supersedes the Alarm Command Class version3 and higher.")
@ProviderType
public interface Notification extends FunctionalItem {

    /**
     * The property name string is the key under which the status is published; renaming it changes
     * what clients observe, so keep it in step with getStatus.
     */
    @Property(type = NotificationStatus.class)
    @Description(value = "The current state of the alarm for this specific type.")
    String PROPERTY_STATUS = "status";

    /**
     * Gets the notification status of the device.
     * 
     * @return the notification status object that contains the type/event value pair
     * @throws IOException
     */
    NotificationStatus getStatus() throws IOException;

    /**
     * Only 0x00 is named as usable for clearing in pull mode; the boolean getter below reports the
     * same property.
     */
    @Property
    @Description(value = "Represents whether the alarm is active or inactive. If the device implements pull mode - then only 0x00 may be used to clear the chacged reports.")
    String PROPERTY_ACTIVE = "active";

    /**
     * Gets whether the alarm of this type is active.
     * 
     * @return {@code true} if alarm notifications are active for this type, otherwise - {@code false}
     * @throws IOException
     */
    @Getter(value = PROPERTY_ACTIVE)
    boolean isActive() throws IOException;

    /**
     * Activates notifications of this type.
     * 
     * @throws IOException
     */
    @Operation
    @Description(value = "Activates the alarm notifications.")
    void activate() throws IOException;

    /**
     * Deactivates notifications of this type.
     * 
     * @throws IOException
     */
    @Operation
    @Description(value = "Deactivates the alarm notifications.")
    void deactivate() throws IOException;

    /**
     * Read-only, and no setter exists for it; the returned set holds event codes as plain
     * integers.
     */
    @Property(access = "R")
    @Description(value = "Represents the supported event types for this specific alarm type.")
    String PROPERTY_SUPPORTED_EVENTS = "supportedEvents";

    /**
     * Gets the supported event types for this notification type.
     * 
     * @return supported event types for this notification type
     * @throws IOException
     */
    Set<Integer> getSupportedEvents() throws IOException;
}
