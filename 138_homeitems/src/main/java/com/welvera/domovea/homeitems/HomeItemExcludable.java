/*
 * Declares a single read-only exclusion flag that the excludable light, shutter and thermostat
 * types mix in. It extends no interface, so each of those types pairs it with HomeItem itself.
 */
package com.welvera.domovea.homeitems;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("HomeItemExcludable")
@Version("1.0.0")
@Description("A FunctionalItem representing a HomeItem managed by HomeItemAdmin which can be excluded.")
@SwaggerIgnore
public interface HomeItemExcludable {
    
    @Property(access = "R")
    @Description("Indicates whether the HomeItem is excluded from the grouped Commands of its parent group")
    public static final String PROPERTY_EXCLUDED = "isExcluded";
    
    /**
     * Reports whether the item is left out of its parent group's grouped commands.
     */
    @Getter(PROPERTY_EXCLUDED)
    public boolean getIsExcluded();

}
