/*
 * Publishes an immediately activated OSGi service extending BaseConfigurable, typed by the
 * "DeviceGroups" constant and marked by service properties as installation configuration whose
 * last update date is scanned.
 */
package com.welvera.knxng.device.group.persistence;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({
        @Property(name = "configurable_type", value = DeviceGroupConfigurable.TYPE),
        @Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1"),
        @Property(name = "SCAN_FOR_LAST_UPDATE_DATE", value = "1")})
public class DeviceGroupConfigurable extends BaseConfigurable {

    public static final String TYPE = "DeviceGroups";

    public DeviceGroupConfigurable() {
        // Passes the same constant used in the configurable_type property, so both type values
        // stay equal.
        super(TYPE);
    }
}
