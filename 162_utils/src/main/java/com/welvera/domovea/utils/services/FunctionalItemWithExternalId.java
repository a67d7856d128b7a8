/*
 * Adds two read-only properties, the external ID and its source, on top of the flag and name
 * properties it inherits. Both getters are bound to their property names by @Getter. The setters
 * and resetExternalId carry no @Setter, so they are not tied to a property by annotation and are
 * meant to be called directly.
 */
package com.welvera.domovea.utils.services;

import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.hg.osgi.fwk.utils.swagger.SwaggerDescription;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.hg.osgi.fwk.utils.swagger.SwaggerTag;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name(value = "Item with external IDs")
@SwaggerTag("ExternalIdItem")
@SwaggerDescription("External IDs properties for imported items")
@SwaggerIgnore
@Version("1.0.1")
@Description(value = "Interface to display IDs as properties for imported item")
public interface FunctionalItemWithExternalId extends FunctionalItemWithFlags {

    @Property(access = "R")
    @Description(value = "The associated External ID")
    static final String PROPERTY_EXTERNAL_ID = "externalId";

    /**
     * Each ExternalSourceEnum constant is mapped by name to a string value, so ETS_5 is exposed as
     * "3". Adding a constant to ExternalSourceEnum needs an entry here with the exact same name.
     */
    @Property(access = "R")
    @com.zalnoren.mbs.services.fim.annotations.Enum(value = { @EnumConst(name = "TXA100", value = "1"),
            @EnumConst(name = "ETS_4", value = "2"), @EnumConst(name = "ETS_5", value = "3"),
            @EnumConst(name = "DOMOVEA_V1", value = "4") })
    @Description(value = "The associated External Source ID. "
            + "Either \"TXA100\", \"ETS_4\", \"ETS_5\" or \"DOMOVEA_V1\"")
    static final String PROPERTY_EXTERNAL_SOURCE_ID = "externalSourceId";

    @Getter(value = PROPERTY_EXTERNAL_ID)
    public String getExternalId();

    public void setExternalId(String externalId);

    @Getter(value = PROPERTY_EXTERNAL_SOURCE_ID)
    public ExternalSourceEnum getExternalSourceId();

    public void setExternalSourceId(ExternalSourceEnum externalSourceId);

    public void resetExternalId();

}
