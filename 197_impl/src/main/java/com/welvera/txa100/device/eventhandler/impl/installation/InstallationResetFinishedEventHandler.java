/*
 * Clears the shared DeviceIdentifierMapper whenever a master reset of the product ends, whether it
 * finished or failed. Nothing is rebuilt here.
 */
package com.welvera.txa100.device.eventhandler.impl.installation;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;

/**
 * Event handler on product reset. Once the reset has finished or failed, this
 * event handler clears the device identifier mapping.
 */
public class InstallationResetFinishedEventHandler implements
        TopicsEventHandler
{

    /**
     * Both outcomes lead to the same clear, so a failed reset still drops every identifier
     * mapping.
     */
    private static final Collection<String> TOPICS = Arrays.asList(
            "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED","com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED");
    
	private DeviceIdentifierMapper deviceIdentifierMapper;

	public InstallationResetFinishedEventHandler(
			DeviceIdentifierMapper deviceIdentifierMapper) {
		this.deviceIdentifierMapper = deviceIdentifierMapper;
	}

	@Override
	public void handleEvent(Event event) {
		// The event's topic and properties are not read, and the mapper stays empty until
		// something else fills it, such as the initializeCache call in
		// RelearningFinishedEventHandler.
		deviceIdentifierMapper.clear();
	}

    @Override
    public Collection<String> getTopics()
    {
        return TOPICS;
    }

}
