/*
 * Tracks a meter's index and flow from device events and keeps persisted options for display mode,
 * update mode, pulse weight and maximum displayed flow. In DIRECT mode an incoming index is scaled
 * by getIndexFactor. In PULSE mode the incoming value is a pulse counter: its rise since the
 * persisted previous pulse, times pulse weight and index factor, is added to a persisted saved
 * index. The published index only moves upward, and negative or null inputs are dropped. Setters
 * check the ADMIN_KNX_DEVICE/EXEC permission and fire change events, and initializeDeviceFields
 * fills defaults for unset options.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.enums.DisplayModeEnum;
import com.welvera.domovea.devices.enums.UpdateModeEnum;
import com.welvera.domovea.devices.functional.EnergyMeter;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public abstract class AbstractEnergyDevice extends AbstractCommonDeviceFunctionalImpl implements EnergyMeter {
	static final String PREFIX_ENERGY = "energy";

	/**
	 * These names serve both as PropertyOption keys and as storeProperty keys, so the persisted
	 * pulse state and its runtime updates share one key.
	 */
	static final String INTERNAL_PROPERTY_PREVIOUS_PULSE = "previousPulse";
	static final String INTERNAL_PROPERTY_SAVED_INDEX = "savedIndex";

	private static final double DEFAULT_INDEX_FACTOR = 1;
	private static final double DEFAULT_FLOW_FACTOR = 1;
	private static final double DEFAULT_PULSE_WEIGHT = 1.0d;
	private static final DisplayModeEnum DEFAULT_DISPLAY_MODE = DisplayModeEnum.BOTH;
	private static final double DEFAULT_MAXIMUM_DISPLAYED_FLOW = 10;

	/**
	 * Null until the first accepted index event.
	 */
	@PropertyReset("index")
	private Double index;

	/**
	 * Last pulse counter value seen in PULSE mode.
	 */
	@PropertyOption(name = INTERNAL_PROPERTY_PREVIOUS_PULSE, isPersistable = true)
	private long previousPulse;
	/**
	 * Running index total built from pulses, which the next pulse adds to.
	 */
	@PropertyOption(name = INTERNAL_PROPERTY_SAVED_INDEX, isPersistable = true)
	private double savedIndex;

	@PropertyReset("flow")
	private Double flow;
	@PropertyOption(name = "displayMode", isPersistable = true)
	private DisplayModeEnum displayMode;

	@PropertyOption(name = "updateMode", isPersistable = true)
	private UpdateModeEnum updateMode;
	@PropertyOption(name = "isDateTimeIntegrated", isPersistable = true)
	private boolean isDateTimeIntegrated;
	@PropertyOption(name = "pulseWeight", isPersistable = true)
	private double pulseWeight;
	@PropertyOption(name = "maximumDisplayedFlowValue", isPersistable = true)
	private double maximumDisplayedFlowValue;

	protected AbstractEnergyDevice(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	@Override
	protected void initializeDeviceFields() {
		if (displayMode == null) {
			setDisplayMode(DEFAULT_DISPLAY_MODE);
		}
		// A fresh device gets DIRECT, and setUpdateMode then raises a zero pulse weight to 1; a
		// device with a stored mode reaches the else branch instead.
		if (updateMode == null) {
			setUpdateMode(UpdateModeEnum.DIRECT);
		} else {
			if (Math.abs(pulseWeight) < 0.000001) { // setting initial value to {pulseWeight, maximumDisplayedFlowValue}
				setPulseWeight(DEFAULT_PULSE_WEIGHT);
			}
		}
		// Zero means never set; subclasses can supply another default through
		// getDefaultMaximumDisplayedFlow.
		if (Math.abs(maximumDisplayedFlowValue) < 0.000001) {
			setMaximumDisplayedFlowValue(getDefaultMaximumDisplayedFlow());
		}
	}

	public final Double getIndex() {
		logDebug("getIndex : {}", index);
		return index;
	}

	public final Double getFlow() {
		logDebug("getFlow : {}", flow);
		return flow;
	}

	public final UpdateModeEnum getUpdateMode() {
		logDebug("getUpdateMode : {}", updateMode);
		return updateMode;
	}

	/**
	 * A null update mode counts as direct.
	 */
	public boolean isUpdateModePulse() {
		return UpdateModeEnum.PULSE.equals(getUpdateMode());
	}

	public boolean isUpdateModeDirect() {
		return !isUpdateModePulse();
	}

	/**
	 * Events fire in order: switching from PULSE with weight 0.5 to DIRECT fires updateMode, then
	 * pulseWeight 0.5 -> 1, and applyUpdatedConfiguration runs last with both already applied.
	 */
	public void setUpdateMode(UpdateModeEnum updateMode) {
		logInfo("setUpdateMode({})", updateMode);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		UpdateModeEnum oldValue = this.updateMode;
		this.updateMode = updateMode;
		fireUpdatedValue("updateMode", this.updateMode, oldValue);
		if (isUpdateModeDirect() && Math.abs(pulseWeight - DEFAULT_PULSE_WEIGHT) > 0.000001 /* change pulseWeight back to 1 in DIRECT mode*/) {
			setPulseWeight(DEFAULT_PULSE_WEIGHT);
		}
		applyUpdatedConfiguration();
	}

	public final boolean getIsDateTimeIntegrated() {
		logDebug("getIsDateTimeIntegrated : {}", isDateTimeIntegrated);
		return isDateTimeIntegrated;
	}

	public final void setIsDateTimeIntegrated(boolean isDateTimeIntegrated) {
		logInfo("setIsDateTimeIntegrated({})", isDateTimeIntegrated);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		Boolean oldValue = this.isDateTimeIntegrated;
		this.isDateTimeIntegrated = isDateTimeIntegrated;
		fireUpdatedValue("isDateTimeIntegrated", this.isDateTimeIntegrated, oldValue);
	}

	public DisplayModeEnum getDisplayMode() {
		logDebug("getDisplayMode : {}", displayMode);
		return displayMode;
	}

	public final void setDisplayMode(DisplayModeEnum displayMode) {
		logInfo("setDisplayMode({})", displayMode);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkNotNull(displayMode, "displayMode");
		DisplayModeEnum oldValue = this.displayMode;
		this.displayMode = displayMode;
		fireUpdatedValue("displayMode", this.displayMode, oldValue);
	}

	public final double getPulseWeight() {
		logDebug("getPulseWeight : {}", pulseWeight);
		return pulseWeight;
	}

	public final void setPulseWeight(double pulseWeight) {
		logInfo("setPulseWeight({})", pulseWeight);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkInRange(pulseWeight, "pulseWeight");
		double oldValue = this.pulseWeight;
		this.pulseWeight = pulseWeight;
		fireUpdatedValue("pulseWeight", this.pulseWeight, oldValue);
	}

	public final double getMaximumDisplayedFlowValue() {
		logDebug("getMaximumDisplayedFlowValue : {}", maximumDisplayedFlowValue);
		return maximumDisplayedFlowValue;
	}

	public final void setMaximumDisplayedFlowValue(double maximumDisplayedFlowValue) {
		logInfo("setMaximumDisplayedFlowValue({})", maximumDisplayedFlowValue);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkInRange(maximumDisplayedFlowValue, "maximumDisplayedFlowValue");
		double oldValue = this.maximumDisplayedFlowValue;
		this.maximumDisplayedFlowValue = maximumDisplayedFlowValue;
		fireUpdatedValue("maximumDisplayedFlowValue", this.maximumDisplayedFlowValue, oldValue);
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
		// Index and flow payloads are cast to Number.
		switch (property) {
		case "index":
			updateIndex((Number) newValue);
			break;
		case "flow":
			updateFlow((Number) newValue);
			break;
		default:
			logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
			break;
		}
	}

	protected void updateIndex(Number newValue) {
		logInfo("updateIndex : {}", newValue);
		// Negative or null readings are logged and ignored, leaving index unchanged.
		if (newValue == null || newValue.doubleValue() < 0) {
			logWarn("Index value is incorrect [{}]", newValue);
		} else {
			double newIndex = getNewIndex(newValue);
			Double oldIndex = index;
			// An equal or lower value, such as 120 after 125, fires nothing; in PULSE mode
			// getNewIndex has still updated savedIndex by then.
			if (oldIndex == null || newIndex > oldIndex) {
				updateIndexAbsoluteValue(newIndex, oldIndex);
			}
		}
	}

	double getNewIndex(Number newValue) {
		double result;
		if (isUpdateModeDirect()) {
			result = getNewIndexDirect(newValue);
		} else {
			result = getNewIndexFromPulse(newValue);
		}
		return result;
	}

	double getNewIndexDirect(Number newValue) {
		return newValue.doubleValue() * getIndexFactor();
	}

	/**
	 * Example: previousPulse 100, newPulse 130, weight 0.5, factor 1 gives a variation of 30 and
	 * adds 15 to savedIndex. Wrap-around: previous 65530, new 10 and max 65536 give 10 + 65536 -
	 * 65530 = 16.
	 */
	double getNewIndexFromPulse(Number newValue) {
		long pulseVariation = 0;
		long pulseMaxValue = 0;
		double result = savedIndex;
		long newPulse = newValue.longValue();
		// A repeated pulse value returns savedIndex unchanged and stores nothing.
		if (previousPulse != newPulse) {
			// Counter wrapped around: add its maximum value
			if (previousPulse > newPulse) {
				pulseMaxValue = getPulseMaxValueFromDCO();
			}
			pulseVariation = newPulse + pulseMaxValue - previousPulse;
			result += ((pulseVariation * getPulseWeight()) * getIndexFactor());
			previousPulse = newPulse;
			// Both values are stored as soon as they change, so the next pulse is measured from
			// them.
			storeProperty(INTERNAL_PROPERTY_PREVIOUS_PULSE, previousPulse);
			savedIndex = result;
			storeProperty(INTERNAL_PROPERTY_SAVED_INDEX, savedIndex);
		}
		return result;
	}

	/**
	 * Returns 0 when the DCO call throws IllegalStateException, after logging a warning.
	 */
	protected long getPulseMaxValueFromDCO() {
		long pulseMaxValue = 0;
		try {
			pulseMaxValue = runDeviceClassObject(com.welvera.domovea.devices.dco.EnergyMeter.class, PREFIX_ENERGY, energyMeter -> energyMeter.pulseMaxSize());
		} catch (IllegalStateException e) {
			logWarn("Unable to retreive max pulse weight from DCO DPT.", e);
		}
		return pulseMaxValue;
	}

	/**
	 * Sets the index and fires the event; subclasses may override it.
	 */
	protected void updateIndexAbsoluteValue(Double newIndex, Double oldIndex) {
		index = newIndex;
		fireUpdatedValue("index", index, oldIndex);
	}

	/**
	 * Overridable scale applied to every index, 1 here.
	 */
	protected double getIndexFactor() {
		return DEFAULT_INDEX_FACTOR;
	}

	protected void updateFlow(Number newValue) {
		logInfo("updateFlow : {}", newValue);
		if (newValue == null || newValue.doubleValue() < 0) {
			logWarn("Flow value is incorrect [{}]", newValue);
		} else {
			Double oldValue = flow;
			// Flow is the raw value times getFlowFactor and, unlike index, may go down.
			flow = newValue.doubleValue() * getFlowFactor();
			fireUpdatedValue("flow", flow, oldValue);
		}
	}

	protected double getFlowFactor() {
		return DEFAULT_FLOW_FACTOR;
	}

	protected double getDefaultMaximumDisplayedFlow() {
		return DEFAULT_MAXIMUM_DISPLAYED_FLOW;
	}
}
