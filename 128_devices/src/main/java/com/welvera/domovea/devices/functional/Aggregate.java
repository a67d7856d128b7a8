package com.welvera.domovea.devices.functional;

import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * Aggregate interface.
 */
@Item
@Name("Aggregate device")
@Version("1.0.1")
@Description("Device containing devices.")
public interface Aggregate extends CommonDeviceFunctional {

	// Properties
	/**
	 * The <code>deviceIdList</code> property. Contains the list of device IDs containing in this aggregate. Read-only with externalization.
	 */
	@Property(access = "RE")
	@Attribute(name = "device-config", value="true")
	@Description("List of device IDs contained in this aggregate device")
	public static final String PROPERTY_DEVICE_ID_LIST = "deviceIdList";

	/**
	 * Gets the device IDs containing in this aggregate.
	 * @return the device IDs containing in this aggregate.
	 */
	@SwaggerReturnTypes({List.class, String.class})
	@Getter(PROPERTY_DEVICE_ID_LIST)
	public List<String> getDeviceIdList();
	
    /**
     * Adds the specified deviceId to this aggregate.
     *
     * @return True if this set did not already contain the specified
     *         element
     */
    @Operation
    @Attribute(name = "device-config", value="true")
    @Description("Adds the specified deviceId to this aggregate.")
    public boolean addDeviceId(
            @Description("The device ID to add.")
                    String deviceId);

    /**
     * Removes the specified device ID from this aggregate if it is present.
     *
     * @return <tt>true</tt> if this aggregate contained the specified element
    */
    @Operation
    @Attribute(name = "device-config", value="true")
    @Description("Remove the specified device ID from this aggregate.")
    public boolean removeDeviceId(
            @Description("The device ID to remove.")
            String deviceId);
}
