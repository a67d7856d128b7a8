/*
 * Reinitializes the device group store through the DAO whenever product relearning starts. A
 * DeviceGroupException is logged rather than rethrown. The bind and unbind methods hold the
 * injected DAO, and unbind ignores any service other than the one held.
 */
package com.welvera.txa100.device.group.eventhandler.impl.installation;

import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
@Properties(value = { @Property(name = EventConstants.EVENT_TOPIC, value = {
		"com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED" }) })
public class RelearningStartedEventHandler extends AbstractAsyncEventHandler implements EventHandler {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	private DeviceGroupDAO deviceGroupDAO;
	
	@Override
	public void doHandleEvent(Event event) {
		try {
			// Runs on every STARTED event without checking event properties, so each repeated
			// event reinitializes the store again.
			deviceGroupDAO.initialize();
		} catch (DeviceGroupException e) {
			logger.error("error while handling relearning stared event", e);
		}
	}
	
	protected void bindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		this.deviceGroupDAO = deviceGroupDAO;
	}

	protected void unbindDeviceGroupDAO(DeviceGroupDAO dao) {
		if (deviceGroupDAO == dao) {
			deviceGroupDAO = null;
		}
	}
}
