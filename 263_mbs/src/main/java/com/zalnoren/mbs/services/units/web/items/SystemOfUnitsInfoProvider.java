package com.zalnoren.mbs.services.units.web.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides information about the available systems of units.
 */
@Item
@Version("1.0.0")
@ProviderType
public interface SystemOfUnitsInfoProvider extends FunctionalItem {

    /** When a {@link SystemOfUnitsInfo} is registered. */
    @Property(type = SystemOfUnitsInfo.class, access = "E")
    static final String INFO_REGISTERED = "infoRegistered";

    /** When a {@link SystemOfUnitsInfo} is unregistered. */
    @Property(type = String.class, access = "E")
    static final String INFO_UNREGISTERED = "infoUnregistered";

    /**
     * Retrieves system of units infos.
     * 
     * @return List with {@link SystemOfUnitsInfo}
     */
    @Operation
    List<SystemOfUnitsInfo> getInfos();
}
