package com.zalnoren.mbs.services.units.web.items;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents system of units and its quantities.
 */
@Version("1.0.0")
@ProviderType
public interface SystemOfUnitsInfo extends Comparable<SystemOfUnitsInfo> {

    /**
     * Retrieves system id.
     * 
     * @return Id
     */
    long getId();

    /**
     * Retrieves system name.
     * 
     * @return Name
     */
    String getName();

    /**
     * Retrieves quantities which are supported by the system.
     * 
     * @return List with Infos
     */
    List<QuantityInfo> getQuantities();

    /**
     * Retrieves prefixes which can be applied to given system of units
     * 
     * @return list with infos
     */
    List<PrefixInfo> getPrefixes();

}
