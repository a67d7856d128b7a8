/*
 * Adds one boolean property, externalAccess, to the name and version properties of
 * FunctionalItemWithName. Its getter and setter are both bound to that property through the shared
 * constant. FunctionalItemWithExternalId builds on it.
 */
package com.welvera.domovea.utils.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerDescription;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.hg.osgi.fwk.utils.swagger.SwaggerTag;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name(value = "Item with flags")
@SwaggerTag("Flags")
@SwaggerDescription("Boolean visibility flags for Voice Control & IFTTT")
@SwaggerIgnore
@Version("1.0.1")
@Description(value = "Interface to display external access visibility")
public interface FunctionalItemWithFlags extends FunctionalItemWithName {

    /**
     * Both the getter and the setter refer to this constant, so changing the string changes the
     * exposed property name for both.
     */
    @Property(access = "RWE")
    @Description(value = "Make this item visible for voice control/IFTTT")
    static final String PROPERTY_EXTERNAL_ACCESS = "externalAccess";

    /**
     * Returns a primitive boolean, so the property value can never be null.
     */
    @Getter(value = PROPERTY_EXTERNAL_ACCESS)
    public boolean getExternalAccess();

    @Setter(value = PROPERTY_EXTERNAL_ACCESS)
    public void setExternalAccess(boolean externalAccess);

}
