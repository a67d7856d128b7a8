/*
 * Presents a smoke detector as a boolean device with eight alarm channels. Each channel is mapped
 * from an event prefix to its own property name, and the individual getters read that stored state
 * by name. After every boolean update an aggregate isAlertRaised is recomputed and fired. The
 * smoke channel's property, isSmokeAlertRaised, is also the property given to the base class.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.SmokeSensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class SmokeSensorImpl extends AbstractBooleanDevice implements SmokeSensor {

	static final String PREFIX_SMOKE_SENSOR = "sensor";
	static final String PREFIX_HEAT_ALARM = "heatAlarm";
	static final String PREFIX_CHAMBER_ALARM = "chamberAlarm";
	static final String PREFIX_DETECTOR_MOUNTED = "detectorMounted";
	static final String PREFIX_LOCAL_INHIBITION = "localInhibition";
	static final String PREFIX_MANUAL_TEST = "manualTest";
	static final String PREFIX_LIFETIME = "lifetime";
	static final String PREFIX_HEART_BEAT = "heartBeat";

	/**
	 * The aggregate flag is kept in this class, while the per-channel states are read through
	 * getBooleanState.
	 */
	@PropertyReset("isAlertRaised")
	private Boolean isAlertRaised;

	protected SmokeSensorImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory, "isSmokeAlertRaised");
	}

	@Override
	public Boolean getIsAlertRaised() {

		logDebug("getIsAlertRaised : {}", isAlertRaised);
		return isAlertRaised;
	}

	@Override
	protected void updateBooleanState(Boolean newValue, String property) {
		// The base stores the channel state first so that the aggregate computed next reflects it.
		super.updateBooleanState(newValue, property);

		updateIsAlertRaisedValue();
	}

	private void updateIsAlertRaisedValue() {

		Boolean oldValue = isAlertRaised;

		// hasTrueValue is checked before hasFalseValue, so when both hold the result is TRUE. When
		// neither holds the result is null.
		isAlertRaised = hasTrueValue() ? Boolean.TRUE : hasFalseValue() ? Boolean.FALSE : null;

		fireUpdatedValue("isAlertRaised", isAlertRaised, oldValue);
	}

	@Override
	public Boolean getIsChamberAlertRaised() {
		return super.getBooleanState("isChamberAlertRaised");
	}

	@Override
	public Boolean getIsDetectorUnmountedAlertRaised() {
		return super.getBooleanState("isDetectorUnmountedAlertRaised");
	}

	@Override
	public Boolean getIsHeartBeatAlertRaised() {
		return super.getBooleanState("isHeartBeatAlertRaised");
	}

	@Override
	public Boolean getIsHeatAlertRaised() {
		return super.getBooleanState("isHeatAlertRaised");
	}

	@Override
	public Boolean getIsInManualTestAlertRaised() {
		return super.getBooleanState("isInManualTestAlertRaised");
	}

	@Override
	public Boolean getIsLifeTimeAlertRaised() {
		return super.getBooleanState("isLifeTimeAlertRaised");
	}

	@Override
	public Boolean getIsLocalInhibitionAlertRaised() {
		return super.getBooleanState("isLocalInhibitionAlertRaised");
	}

	@Override
	public Boolean getIsSmokeAlertRaised() {
		return super.getBooleanState("isSmokeAlertRaised");
	}

	@Override
	protected String getIsOnProperty(String statusPrefix) {
		String property;

		switch (statusPrefix) {
		case PREFIX_SMOKE_SENSOR:
			property = "isSmokeAlertRaised";
			break;
		case PREFIX_HEAT_ALARM:
			property = "isHeatAlertRaised";
			break;
		case PREFIX_CHAMBER_ALARM:
			property = "isChamberAlertRaised";
			break;
		case PREFIX_DETECTOR_MOUNTED:
			// The detectorMounted prefix feeds the unmounted alert property.
			property = "isDetectorUnmountedAlertRaised";
			break;
		case PREFIX_LOCAL_INHIBITION:
			property = "isLocalInhibitionAlertRaised";
			break;
		case PREFIX_MANUAL_TEST:
			property = "isInManualTestAlertRaised";
			break;
		case PREFIX_LIFETIME:
			property = "isLifeTimeAlertRaised";
			break;
		case PREFIX_HEART_BEAT:
			property = "isHeartBeatAlertRaised";
			break;
		default:
			// Unknown prefixes raise IllegalArgumentException. A null prefix makes the switch
			// throw NullPointerException instead.
			throw new IllegalArgumentException("Unknown prefix [" + statusPrefix + "]");
		}
		return property;
	}
}
