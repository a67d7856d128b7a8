package com.hg.osgi.fwk.services.topology.persistence;

import com.hg.osgi.fwk.persistence.service.Configuration;
import com.hg.osgi.fwk.services.topology.Location;

import java.util.List;

public interface TopologyConfiguration extends Configuration<Location>
{
    List<Location> getAll();
}
