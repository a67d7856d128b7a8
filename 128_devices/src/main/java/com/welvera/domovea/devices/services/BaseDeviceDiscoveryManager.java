package com.welvera.domovea.devices.services;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The base interface for all device discovery managers.
 */
@Item
@Name("Device Discovery Manager")
@Description("Device Discovery Manager base class")
@Version("1.0.0")
public interface BaseDeviceDiscoveryManager extends FunctionalItem {

    /**
     * Property name for the searching status.
     */
    @Property(access = "RE")
    @Description("Searching status. True means service is currently looking for new devices, false otherwise.")
    String PROPERTY_IS_SEARCHING = "isSearching";

    /**
     * Checks if the Manager is already searching for devices.
     * 
     * @return true if it is already searching, false otherwise.
     */
    @Getter(PROPERTY_IS_SEARCHING)
    boolean getIsSearching();
}
