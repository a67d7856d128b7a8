/*
 * Fires its trigger whenever a KNX frame event is addressed to the configured group address. The
 * constructor parses the "address" string into an int. Setting the rule engine callback registers
 * this object once as an OSGi EventHandler on the KNX frame topic. Each event's frame destination
 * is compared with that address, and a match calls the callback with an empty context. dispose()
 * unregisters the service before it clears the callback.
 */
package com.welvera.domovea.automation.handler.core.trigger;

import com.welvera.domovea.automation.handler.type.trigger.KnxTriggerConstants;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class KnxTriggerHandler extends AbstractTriggerHandler implements KnxTriggerConstants, EventHandler {

	private BundleContext bundleContext;
	private ServiceRegistration<?> knxFrameServiceRegistration;

	private int groupAddress;

	private static final int UNICODE_SLASH = 0x2F;
	private static final char CHAR_DELIMITER_SLASH = '/';
	private static final char CHAR_DELIMITER_POINT = '.';

	public KnxTriggerHandler(Trigger module, BundleContext bc) {
		super(module);
		this.bundleContext = bc;
		verifyConfigurationModule(module.getConfiguration());
	}

	private void verifyConfigurationModule(Configuration configuration) {
		String address = (String) configuration.get("address");
		if (address == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("address"));
		}

		// A slash anywhere in the address selects '/' as the delimiter, otherwise '.' is used;
		// e.g. "1/2/3" is split on '/' and "1.2.3" on '.'.
		char delimiter = (address.indexOf(UNICODE_SLASH) != -1) ? CHAR_DELIMITER_SLASH : CHAR_DELIMITER_POINT;
		this.groupAddress = KnxUtil.toAddress(address, delimiter);
	}

	@Override
	public void handleEvent(Event event) {
		Object value = event.getProperty("frame");
		// Events whose "frame" property is missing or of another type are ignored.
		if (value instanceof L_Data_cEMI) {
			L_Data_cEMI eventFrame = (L_Data_cEMI) event.getProperty("frame");
			if (this.groupAddress == eventFrame.getDestination()) {
				synchronized (this) {
					if (this.ruleEngineCallback != null) {
						Map<String, Object> context = new HashMap<String, Object>();
						this.ruleEngineCallback.triggered(this.module, context);
					}
				}
			}
		}

	}

	@Override
	public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
		super.setRuleEngineCallback(ruleCallback);
		registerEventHandler();
	}

	private void registerEventHandler() {
		// The guard stops repeated callback assignments from registering the service a second
		// time.
		if (this.knxFrameServiceRegistration == null) {
			Dictionary<String, Object> properties = new Hashtable<>();
			properties.put("event.topics", "com/zalnoren/mbs/services/knx/layerData/FrameEvent");
			this.knxFrameServiceRegistration = this.bundleContext.registerService(EventHandler.class, this, properties);
			logger.debug("Registered EventHandler: TypeUID: {}, Id: {}, Topic: {}", new Object[] { this.module.getTypeUID(), this.module.getId(), "com/zalnoren/mbs/services/knx/layerData/FrameEvent" });
		}
	}

	@Override
	public void dispose() {
		// Unregistering first stops new deliveries; an event already in progress then finds the
		// callback null and is dropped.
		if (this.knxFrameServiceRegistration != null) {
			this.knxFrameServiceRegistration.unregister();
			this.knxFrameServiceRegistration = null;
		}

		synchronized (this) {
			super.dispose();
		}

		this.bundleContext = null;
	}

}
