/*
 * Excludable shutter item that reduces the linked ShutterBlinds open state to CLOSED, OPENED or
 * UNKNOWN. The state is read at lifecycle points and updated from "openState" property-change
 * events. Every state change fires updates for "isShutterStateKnown" and "isClosed". Open, close
 * and stop are skipped while the item is excluded; otherwise each is forwarded to the linked
 * ShutterBlinds, with runtime exceptions logged as warnings.
 */
package com.welvera.domovea.homeitems.impl;

import com.welvera.domovea.devices.enums.ShutterOpenStateEnum;
import com.welvera.domovea.devices.functional.ShutterBlinds;
import com.welvera.domovea.homeitems.HomeItemExcludableShutter;
import com.welvera.domovea.homeitems.enumerations.HomeItemShutterStateEnum;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;

public class HomeItemExcludableShutterImpl extends AbstractHomeItemExcludableImpl
	implements HomeItemExcludableShutter {
	private HomeItemShutterStateEnum state = HomeItemShutterStateEnum.UNKNOWN;

	public HomeItemExcludableShutterImpl(String uid, Map<String, ?> configuration, HomeItemAdmin service,
		GroupAdmin groupAdmin) {
		super(uid, configuration, service, groupAdmin);
	}
	
	@Override
	public boolean getIsShutterStateKnown() {
		return state != HomeItemShutterStateEnum.UNKNOWN;
	}
	/**
	 * True for anything but OPENED, so the UNKNOWN state also reports as closed.
	 */
	@Override
	public boolean getIsClosed() {
		return state != HomeItemShutterStateEnum.OPENED;
	}
	
	/**
	 * Open, close and stop follow the same pattern. Excluded items return early. Exceptions thrown
	 * by the shutter are logged as warnings inside the callback, and an error is logged only when
	 * runWithLinkedService returns false.
	 */
	public void open() {
		if (getIsExcluded()) {
			logDebug("Open -> Skipped : Item Excluded");
			return;
		}
		
		boolean done = runWithLinkedService(ShutterBlinds.class, (service) -> {
			ShutterBlinds shutter = service;
			try {
				shutter.open();
			} catch (RuntimeException e) {
				logWarn("Open -> Exception {}", e);
			}
		});

		if (!done) {
			logError("Open -> Error");
		}
	}

	public void close() {
		if (getIsExcluded()) {
			logDebug("Close -> Skipped : Item Excluded");
			return;
		}
		
		boolean done = runWithLinkedService(ShutterBlinds.class, (service) -> {
			ShutterBlinds shutter = service;
			try {
				shutter.close();
			} catch (RuntimeException e) {
				logWarn("Close -> Exception {}", e);
			}
		});

		if (!done) {
			logError("Close -> Error");
		}
	}

	public void stop() {
		if (getIsExcluded()) {
			logDebug("Stop -> Skipped : Item Excluded");
			return;
		}
		
		boolean done = runWithLinkedService(ShutterBlinds.class, (service) -> {
			ShutterBlinds shutter = service;
			try {
				shutter.stop();
			} catch (RuntimeException e) {
				logWarn("Stop -> Exception {}", e);
			}
		});

		if (!done) {
			logError("Stop -> Error");
		}
	}

	@Override
	protected Collection<String> getEventPropertyNames() {
		return Arrays.asList("openState");
	}

	@Override
	protected void handlePropertyChangedEvent(Event event) {
		super.handlePropertyChangedEvent(event);
		
		String property = (String) event.getProperty("property.name");
		if (property != null) {
			// The new value must be a ShutterOpenStateEnum or null, because it is cast directly.
			// Null leads to UNKNOWN.
			if (property.equals("openState")) {
				Object shutterOpenState = event.getProperty("property.value.new");
				
				updateState(convertState((ShutterOpenStateEnum) shutterOpenState));
			}
		}
	}
	
	@Override
	protected void updateState() {
		updateState(getCurrentState());
	}
	/**
	 * Old flags are captured before state changes. Because UNKNOWN counts as closed, UNKNOWN to
	 * CLOSED fires isShutterStateKnown false to true, and isClosed true to true.
	 */
	private void updateState(HomeItemShutterStateEnum newState) {
		if (newState != state) {
			boolean oldStateKnown = getIsShutterStateKnown();
			boolean oldStateClosed = getIsClosed();
			
			state = newState;

			boolean newStateKnown = getIsShutterStateKnown();
			fireUpdatedValue("isShutterStateKnown", newStateKnown, oldStateKnown);

			boolean newStateClosed = getIsClosed();
			fireUpdatedValue("isClosed", newStateClosed, oldStateClosed);
		}
	}

	/**
	 * The enum read from the linked shutter goes through the same mapping as event values, so both
	 * paths agree.
	 */
	private HomeItemShutterStateEnum getCurrentState() {
		ShutterOpenStateEnum shutterOpenState = this.<ShutterBlinds, ShutterOpenStateEnum>getWithLinkedService(
		ShutterBlinds.class, (service) -> {
			ShutterBlinds shutter = service;
			return shutter.getOpenState();
		});
		return convertState(shutterOpenState);
	}

	/**
	 * Only FULLY_CLOSED maps to CLOSED. Any other non-null open state counts as OPENED, so a
	 * shutter that is only partly closed reports isClosed false.
	 */
	private HomeItemShutterStateEnum convertState(ShutterOpenStateEnum shutterOpenState) {
		if (shutterOpenState != null) {
			switch (shutterOpenState) {
				case FULLY_CLOSED:
					return HomeItemShutterStateEnum.CLOSED;
				default:
					return HomeItemShutterStateEnum.OPENED;
			}
		}
		return HomeItemShutterStateEnum.UNKNOWN;
	}
}
