package com.hg.osgi.fwk.services.topology.persistence;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate=true)
@Service
@Properties({
    @Property(name="configurable_type", value=TopologyConfigurable.TYPE),
    @Property(name="IS_INSTALLATION_CONFIGURATION", value="1"),
    @Property(name="SCAN_FOR_LAST_UPDATE_DATE", value="1")
})
public class TopologyConfigurable extends BaseConfigurable
{

    public static final String TYPE = "Topology";


    public TopologyConfigurable()
    {
        super(TYPE);
    }


}
