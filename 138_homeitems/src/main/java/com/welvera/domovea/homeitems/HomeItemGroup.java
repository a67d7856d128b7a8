package com.welvera.domovea.homeitems;

import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Set;

/**
 * A group is a branch that also takes the light, shutter and thermostat commands, so one call can
 * act on several members. It is the only item here without SwaggerIgnore.
 */
@Item
@Name("HomeItemGroup")
@Version("1.0.1")
@Description("A FunctionalItem representing a HomeItemGroup managed by HomeItemAdmin.")
public interface HomeItemGroup extends HomeItem, HomeItemBranch, HomeItemLight, HomeItemShutter, HomeItemThermostat {
    
    /**
     * the property for Lights support 
     */
    @Property(access = "R") 
    @Description("Indicates if the group owns lights")
    public static final String PROPERTY_HAS_LIGHTS = "hasLights";
    
    /**
     * the property for Shutters support 
     */
    @Property(access = "R") 
    @Description("Indicates if the group owns shutters")
    public static final String PROPERTY_HAS_SHUTTERS = "hasShutters";
    
    /**
     * the property for Thermostats support 
     */
    @Property(access = "R") 
    @Description("Indicates if the group owns thermostats")
    public static final String PROPERTY_HAS_THERMOSTATS = "hasThermostats";
    
    /**
     * the property for exclusions (list of element identifiers)
     */
    @Property(access = "R") 
    @Description("Gives the UIDs of all FIs excluded")
    public static final String PROPERTY_EXCLUSIONS = "exclusions";
    
    /**
     * Exclude element that corresponds to the UID.
     */
    @Operation
    @Description("Exclude element that corresponds to the UID")
    void excludeElement(@Description("UID element to exclude.") String elementUid);
    
    /**
     * Include element that corresponds to the UID.
     */
    @Operation
    @Description("Include element that corresponds to the UID")
    void includeElement(@Description("UID element to include.") String elementUid);
    
    /**
     * The description says this reports whether the group owns lights; the has* flags tell which
     * of the inherited command sets apply.
     */
    @Getter(PROPERTY_HAS_LIGHTS)
    public boolean getHasLights();
    
    /**
     * Same rule as getHasLights, applied to shutters.
     */
    @Getter(PROPERTY_HAS_SHUTTERS)
    public boolean getHasShutters();
    
    /**
     * Same rule as getHasLights, applied to thermostats.
     */
    @Getter(PROPERTY_HAS_THERMOSTATS)
    public boolean getHasThermostats();

    /**
     * Return set of UIDs of excluded HomeItems
     */
    @Getter(PROPERTY_EXCLUSIONS)
    @SwaggerReturnTypes({Set.class, String.class })
    public Set<String> getExclusions();
    
    /**
     * Return set of UIDs of subGroup (other homeItemGroup item)
     */
    Set<String> getSubGroupUids();

}
