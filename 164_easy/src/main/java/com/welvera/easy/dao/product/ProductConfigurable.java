/*
 * Registers, as an immediate OSGi service, a configuration-tree configurable of type "Products"
 * that is flagged as installation configuration and scanned for last update date.
 */
package com.welvera.easy.dao.product;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({ @Property(name = "configurable_type", value = "Products"),
                @Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1"),
                @Property(name = "SCAN_FOR_LAST_UPDATE_DATE", value = "1") })
public class ProductConfigurable extends BaseConfigurable {

    public ProductConfigurable() {
        // Must match the configurable_type property value above.
        super("Products");
    }

}
