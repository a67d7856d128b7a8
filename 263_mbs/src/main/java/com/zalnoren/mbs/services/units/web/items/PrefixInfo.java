package com.zalnoren.mbs.services.units.web.items;

import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents prefix, which can be applied to selected units or all units.
 */
@Version("1.0.0")
@ProviderType
public interface PrefixInfo {

    /**
     * Retrieves prefix symbol.
     * 
     * @return Symbol
     */
    String getSymbol();

    /**
     * Retrieves prefix name.
     * 
     * @return Name
     */
    String getName();

}
