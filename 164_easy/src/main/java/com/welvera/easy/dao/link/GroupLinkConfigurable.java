/*
 * Registers, as an immediate OSGi service, a configuration-tree configurable of type "GroupLinks"
 * that is flagged as installation configuration and scanned for last update date.
 */
package com.welvera.easy.dao.link;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({ @Property(name = "configurable_type", value = GroupLinkConfigurable.GROUP_LINK_CONFIGURABLE),
		@Property(name = "IS_INSTALLATION_CONFIGURATION", value ="1"),
		@Property(name = "SCAN_FOR_LAST_UPDATE_DATE", value ="1")})
public class GroupLinkConfigurable extends BaseConfigurable {

    // Used both in the configurable_type property and in the base constructor, so the two names
    // stay equal.
    public final static String GROUP_LINK_CONFIGURABLE = "GroupLinks";

    public GroupLinkConfigurable() {
        super(GroupLinkConfigurable.GROUP_LINK_CONFIGURABLE);
    }

}
