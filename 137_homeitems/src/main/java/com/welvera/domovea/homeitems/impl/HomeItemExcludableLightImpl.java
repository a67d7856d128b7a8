/*
 * Excludable light item that keeps an ON/OFF/UNKNOWN state, filled in from the linked Light
 * service or from its "isOn" property-change events. Each state change fires updates for
 * "isLightStateKnown" and "isOn". Switch commands are dropped while the item is excluded;
 * otherwise they go to the linked Light.
 */
package com.welvera.domovea.homeitems.impl;

import com.welvera.domovea.devices.functional.Light;
import com.welvera.domovea.homeitems.HomeItemExcludableLight;
import com.welvera.domovea.homeitems.enumerations.HomeItemLightStateEnum;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;

public class HomeItemExcludableLightImpl extends AbstractHomeItemExcludableImpl
	implements HomeItemExcludableLight {
	private HomeItemLightStateEnum state = HomeItemLightStateEnum.UNKNOWN;

	public HomeItemExcludableLightImpl(String uid, Map<String, ?> configuration, HomeItemAdmin service,
		GroupAdmin groupAdmin) {
		super(uid, configuration, service, groupAdmin);
	}
	
	@Override
	public boolean getIsLightStateKnown() {
		return state != HomeItemLightStateEnum.UNKNOWN;
	}
	@Override
	public boolean getIsOn() {
		return state == HomeItemLightStateEnum.ON;
	}
	
	/**
	 * The exclusion check comes first, so an excluded light is never contacted. Runtime exceptions
	 * from the light are caught inside the callback and only logged as warnings. The error log
	 * fires only when runWithLinkedService itself reports false.
	 */
	public void switchOn() {
		if (getIsExcluded()) {
			logDebug("SwitchOn -> Skipped : Item Excluded");
			return;
		}
		
		boolean done = runWithLinkedService(Light.class, (service) -> {
			Light light = service;
			try {
				light.switchOn();
			} catch (RuntimeException e) {
				logWarn("SwitchOn -> Exception {}", e);
			}
		});

		if (!done) {
			logError("SwitchOn -> Error");
		}
	}

	public void switchOff() {
		if (getIsExcluded()) {
			logDebug("SwitchOff -> Skipped : Item Excluded");
			return;
		}
		
		boolean done = runWithLinkedService(Light.class, (service) -> {
			Light light = service;
			try {
				light.switchOff();
			} catch (RuntimeException e) {
				logWarn("SwitchOff -> Exception {}", e);
			}
		});

		if (!done) {
			logError("SwitchOff -> Error");
		}
	}

	@Override
	protected Collection<String> getEventPropertyNames() {
		return Arrays.asList("isOn");
	}

	@Override
	protected void handlePropertyChangedEvent(Event event) {
		super.handlePropertyChangedEvent(event);
		
		// Only the "isOn" property is handled. The new value is cast to Boolean, and a null value
		// makes the state UNKNOWN.
		String property = (String) event.getProperty("property.name");
		if (property != null) {
			if (property.equals("isOn")) {
				Boolean isOn = (Boolean) event.getProperty("property.value.new");
				updateState(convertState(isOn));
			}
		}
	}
	
	@Override
	protected void updateState() {
		updateState(getCurrentState());
	}
	/**
	 * Old flags are read before the assignment, because both getters derive from state. Both
	 * updates fire even if one flag is unchanged. For example, UNKNOWN to OFF fires
	 * isLightStateKnown false to true, and isOn false to false.
	 */
	private void updateState(HomeItemLightStateEnum newState) {
		if (newState != state) {
			boolean oldStateKnown = getIsLightStateKnown();
			boolean oldStateOn = getIsOn();
			
			state = newState;

			boolean newStateKnown = getIsLightStateKnown();
			fireUpdatedValue("isLightStateKnown", newStateKnown, oldStateKnown);

			boolean newStateOn = getIsOn();
			fireUpdatedValue("isOn", newStateOn, oldStateOn);
		}
	}

	private HomeItemLightStateEnum getCurrentState() {
		Boolean result = this.<Light, Boolean>getWithLinkedService(Light.class, (service) -> {
			Light light = service;
			return light.getIsOn();
		});
		return convertState(result);
	}
	
	/**
	 * Maps null to UNKNOWN, true to ON and false to OFF.
	 */
	private HomeItemLightStateEnum convertState(Boolean isOn) {
		if (isOn != null) {
			if (isOn) {
				return HomeItemLightStateEnum.ON;
			}
			return HomeItemLightStateEnum.OFF;
		}
		return HomeItemLightStateEnum.UNKNOWN;
	}
}
