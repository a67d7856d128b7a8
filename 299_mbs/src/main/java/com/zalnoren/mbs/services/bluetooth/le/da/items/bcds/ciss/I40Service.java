package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Exposed as the "I40Service" functional item; its single property carries a whole DataControl
 * value.
 */
@Item
@Name("I40Service")
@Version("1.0.0")
@Description("Configures the I40 GATT Service.")
@ProviderType
public interface I40Service extends FunctionalItem {

    /** The DataControl characteristic. **/
    @Property(access="RWE")
    @Description("The selected data control configuration.")
    final static String PROPERTY_DATA_CONTROL = "dataControl";

    /**
     * Gets the selected data control configuration.
     * @return the data control configuration
     * @throws IOException Thrown if the value cannot be read.
     */
    DataControl getDataControl() throws IOException;

    /**
     * Set the data control configuration
     * @param dataControl Data configuration
     * @throws IOException Thrown if the value cannot be set.
     */
    void setDataControl(final DataControl dataControl) throws IOException;
}
