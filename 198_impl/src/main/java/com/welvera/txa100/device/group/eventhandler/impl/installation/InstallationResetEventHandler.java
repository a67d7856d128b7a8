/*
 * Empties the device group store when a product master reset finishes or fails; both topics lead
 * to the same cleanup. The DAO is injected as a declarative services reference. The unbind method
 * clears it only if the departing service is the one currently held.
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
		"com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED",
		"com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED" }) })
public class InstallationResetEventHandler extends AbstractAsyncEventHandler implements EventHandler {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	private DeviceGroupDAO deviceGroupDAO;
	
	@Override
	public void doHandleEvent(Event event) {
		try {
			// A DeviceGroupException from the cleanup is logged and swallowed, so the handler
			// returns normally and the failure does not reach the event dispatcher.
			deviceGroupDAO.clean();
		} catch (DeviceGroupException e) {
			logger.error("error while cleaning device groups", e);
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
