package com.hg.osgi.fwk.services.topology.persistence;

import com.hg.osgi.fwk.persistence.service.AbstractConfiguration;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.topology.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service( TopologyConfiguration.class )
public class TopologyConfigurationImpl extends AbstractConfiguration<Location> implements TopologyConfiguration
{
    Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public List<Location> getAll()
    {

        List<Location> result = new ArrayList<Location>();

        Map<String, Map<String, Object>> allProperties = configTreePersistenceService.getAllEntities(TopologyConfigurable.TYPE);

        for (Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet())
        {
            Location location = null;

            try
            {
                location = new Location(Long.valueOf(entry.getKey()), entry.getValue());
            }
            catch (NumberFormatException | PersistenceException e)
            {
                logger.info("Impossible to create location, bad values are stored in persistence", e);
            }

            if (location != null)
            {
                result.add(location);
            }
        }

        return result;
    }

    protected void doHandleEvent( Event event )
    {
    }


}
