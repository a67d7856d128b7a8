package com.zalnoren.mbs.services.units.web.items;

import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents quantity unit, which can be used with selected prefixes or all.
 */
@Version("1.0.0")
@ProviderType
public interface UnitInfo extends Comparable<UnitInfo> {

    /**
     * Retrieves unit symbol.
     * 
     * @return Symbol
     */
    String getSymbol();

    /**
     * Retrieves unit name.
     * 
     * @return Name
     */
    String getName();

}
