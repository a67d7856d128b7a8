/*
 * An OSGi component that sends KNX L_Data requests and returns the reply through a
 * RequestResponseService built on the bound DataLink. Frame events from the configured event topic
 * are passed to that same service. The wait timeout comes from the "knxtimeout" property, in
 * milliseconds. activate must run before dataRequest or doHandleEvent, because it creates both the
 * service and the bus activity monitor.
 */
package com.welvera.txa100.knx.system.impl;

import com.welvera.txa100.knx.system.BusActivityMonitor;
import com.welvera.txa100.knx.system.Txa100RequestResponseService;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.RequestResponseService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(metatype = true)
@Properties({
    // This 5000 ms default matches the field's initial value and the fallback in
    // readComponentProperties.
    @Property(label = "KNX timeout (MS)", description = "KNX Timeout for Request Response in MS", name = "knxtimeout", intValue = 5000),
    @Property(name = "event.topics", value = "com/zalnoren/mbs/services/knx/layerData/FrameEvent")})
@Service({ Txa100RequestResponseService.class, EventHandler.class })
public class Txa100RequestResponseServiceImpl extends AbstractAsyncEventHandler implements Txa100RequestResponseService, EventHandler {

	@Reference
	private DataLink dataLink;

	private BusActivityMonitor busActivityMonitor;

	private RequestResponseService requestResponseService;

	private int timeoutKnx = 5000;

	@Activate
	protected void activate(Map<String, Object> config) {
		readComponentProperties(config);

		// The service is created only when none exists. deactivate clears it, so a later activate
		// builds a new one from the current dataLink.
		if (requestResponseService == null) {
			requestResponseService = new RequestResponseService(dataLink);
		}

		// This is applied after readComponentProperties so that the configured timeout takes
		// effect.
		requestResponseService.setWaitForResponseTimeout(timeoutKnx);
		busActivityMonitor = new BusActivityMonitorImpl();
	}

	@Modified
	protected void modified(Map<String, Object> config) {
		readComponentProperties(config);

		// The check skips updating when deactivate has already cleared the service.
		if (requestResponseService != null) {
			requestResponseService.setWaitForResponseTimeout(timeoutKnx);
		}
	}

	@Deactivate
	protected void deactivate() {
		requestResponseService = null;
	}

	private void readComponentProperties(Map<String, Object> config) {
		Object timeoutKnx = config.get("knxtimeout");
		// A value that is not an Integer, such as null or the String "3000", falls back to 5000.
		if (timeoutKnx instanceof Integer) {
			this.timeoutKnx = ((Integer) timeoutKnx).intValue();
		} else {
			this.timeoutKnx = 5000;
		}

	}

	@Override
	public cEMI dataRequest(L_Data_cEMI cemi) throws RequestResponseException {
		return dataRequest(cemi, timeoutKnx);
	}

	@Override
	public cEMI dataRequest(L_Data_cEMI cemi, long timeout) throws RequestResponseException {
		try {
			// The monitor sees each request before it is sent.
			busActivityMonitor.monitorRequest(cemi);
			return requestResponseService.dataRequest(cemi, timeout);
		} catch (IOException | InterruptedException e) {
			throw new RequestResponseException(e);
		}
	}

	public long getWaitForResponseTimeout() {
		return timeoutKnx;
	}

	public void doHandleEvent(Event event) {
		requestResponseService.handleEvent(event);
	}

	protected void bindDataLink(DataLink dataLink) {
		this.dataLink = dataLink;
	}

	protected void unbindDataLink(DataLink dataLink) {
		// The link is cleared only if it is the one being unbound, so a replacement bound earlier
		// is kept.
		if (this.dataLink == dataLink) {
			this.dataLink = null;
		}
	}
}
