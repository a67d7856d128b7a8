package com.zalnoren.mbs.services.units.web.items;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents Quantity.
 */
@Version("1.0.0")
@ProviderType
public interface QuantityInfo extends Comparable<QuantityInfo> {

    /**
     * Retrieve quantity class name.
     * 
     * @return Class name
     */
    String getClassName();

    /**
     * Retrieve quantity name
     * 
     * @return Name
     */
    String getName();

    /**
     * Retrieves units of quantity.
     * 
     * @return List with Infos
     */
    List<UnitInfo> getUnits();
}
