/*
 * Models an intrusion alarm central with eight alarm zones. Each zone's active flag and name come
 * from setAlarmZones, and its armed status comes from device events. Arm and disarm commands first
 * verify a code, or require that no user is logged in, and then switch the OnOff device object
 * "alarmZone<n>" on or off, where n is the zone index plus one. Incoming "on" events for those
 * prefixes store the zone status and recompute the aggregate armed state. Other prefixes are
 * mapped to alert property names by getIsOnProperty and passed to the parent. Most zone methods
 * index alarmZones directly, so they rely on initializeDeviceFields having filled the array.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.OnOff;
import com.welvera.domovea.devices.enums.IsArmedAggregateStateEnum;
import com.welvera.domovea.devices.functional.IntrusionCentral;
import com.welvera.domovea.devices.objects.AlarmZone;
import com.welvera.domovea.devices.objects.CodeStatus;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public class IntrusionCentralImpl extends AbstractAlarmImpl implements
		IntrusionCentral {

	/**
	 * getIsOnProperty matches these prefixes to turn a device prefix into the boolean state name
	 * that the getters read, e.g. "alert" becomes "isAlertRaised".
	 */
	static final String PREFIX_ALERT_RAISED = "alert";
	static final String PREFIX_SILENT_ALERT_RAISED = "silentAlert";
	static final String PREFIX_PROTECTED_ENTRANCE = "protectedEntrance";
	static final String PREFIX_DISCRETE_PREALARM_RAISED = "discretePrealarm";
	static final String PREFIX_INTRUSION_CONFIRMED = "intrusionConfirmed";
	static final String PREFIX_FIRE_ALARM_RAISED = "fireAlarm";
	static final String PREFIX_ANOMALY_DETECTED = "anomalyDetected";
	static final String PREFIX_TECHNICAL_ALARM_RAISED = "technicalAlarm";
	static final String PREFIX_ALARM_ZONE = "alarmZone";
	/**
	 * Matches "alarmZone" followed by digits, e.g. "alarmZone3", whose suffix
	 * getZoneIndexFromPrefix parses to 3.
	 */
	private static final String ZONE_PREFIX_REGEX = "^" + PREFIX_ALARM_ZONE
			+ "\\d*";
	/**
	 * The zone array size, every zone loop and the 0-7 range checks all use this count.
	 */
	private static final int MAX_ZONE_COUNT = 8;

	/**
	 * Persisted zone configuration; entry i corresponds to device prefix "alarmZone" + (i + 1).
	 */
	@PropertyOption(name = "alarmZones", isPersistable = true)
	@PropertyReset("alarmZones")
	private AlarmZone[] alarmZones;

	/**
	 * Derived by recalcIsArmedAggregate from the zones and never set by callers; null while any
	 * active zone's status is unknown or no zone is active.
	 */
	@PropertyReset("isArmedAggregate")
	private IsArmedAggregateStateEnum isArmedAggregate;

	protected IntrusionCentralImpl(String uid, Map<String, ?> properties,
			ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory, null, null);
	}

	@Override
	protected void initializeDeviceFields() {
		super.initializeDeviceFields();

		// A persisted array is reused and only its missing entries are created. Every status is
		// then reset to null, so armed state stays unknown until a device event reports it.
		synchronized (this) {
			if (alarmZones == null) {
				alarmZones = new AlarmZone[MAX_ZONE_COUNT];
			}

			for (int i = 0; i < MAX_ZONE_COUNT; i++) {
				if (alarmZones[i] == null) {
					alarmZones[i] = new AlarmZone(null, false, null);
				}
				alarmZones[i].setStatus(null);
			}
		}
	}

	/**
	 * Whole-central arm touches only active zones and skips inactive ones without error, whereas
	 * armZone throws for an inactive zone.
	 */
	@Override
	protected void internalArmAfterCodeVerification() {
		for (int zoneIndex = 0; zoneIndex < MAX_ZONE_COUNT; zoneIndex++) {
			if (isAlarmZoneActive(zoneIndex)) {
				internalArmZone(zoneIndex);
			}
		}
	}

	/**
	 * Mirrors the arm loop: only active zones get an off command, and inactive ones are skipped.
	 */
	@Override
	protected void internalDisarmAfterCodeVerification() {
		for (int zoneIndex = 0; zoneIndex < MAX_ZONE_COUNT; zoneIndex++) {
			if (isAlarmZoneActive(zoneIndex)) {
				internalDisarmZone(zoneIndex);
			}
		}
	}

	@Override
	public AlarmZone[] getAlarmZones() {
		logDebug("getAlarmZones()");
		// Returns a new array of clone() results rather than the stored array, so callers cannot
		// replace the stored entries.
		return cloneOldZones();
	}

	@Override
	public IsArmedAggregateStateEnum getIsArmedAggregate() {
		logDebug("getIsArmedAggregate()");
		return this.isArmedAggregate;
	}

	@Override
	public void setAlarmZones(AlarmZone[] newZones) {
		logInfo("setAlarmZones({})", newZones == null ? "null" : newZones);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

		checkNotNullAndSize(newZones, MAX_ZONE_COUNT, "alarmZones");
		// Device writability is checked only when some zone's active flag changes, so a rename
		// alone skips that check.
		for (int i = 0; i < MAX_ZONE_COUNT; i++) {
			if (alarmZones[i].getIsActive() != newZones[i].getIsActive()) {
				checkDeviceIsWritable();
			}
		}

		// The snapshot is taken before mutation so that the change event carries the previous
		// zones.
		AlarmZone[] oldZones = cloneOldZones();

		// Only the active flag and name are copied, so each stored zone keeps its last reported
		// armed status.
		for (int i = 0; i < MAX_ZONE_COUNT; i++) {
			alarmZones[i].setIsActive(newZones[i].getIsActive());
			alarmZones[i].setName(newZones[i].getName());

		}

		// Fires the zone change first, then recomputes the aggregate, which fires its own event
		// because activation changes which zones count, and finally applies the configuration.
		fireUpdatedValue("alarmZones", alarmZones, oldZones);
		recalcIsArmedAggregate();
		applyUpdatedConfiguration();
	}

	/**
	 * Assumes all eight entries are non-null, which initializeDeviceFields guarantees.
	 */
	private AlarmZone[] cloneOldZones() {
		AlarmZone[] clones = new AlarmZone[MAX_ZONE_COUNT];
		for (int i = 0; i < MAX_ZONE_COUNT; i++) {
			clones[i] = alarmZones[i].clone();
		}
		return clones;
	}

	@Override
	public CodeStatus armZone(int zoneIndex, String code) {
		logInfo("armZone({})", zoneIndex);
		// The range check runs before code verification, so an index outside 0-7 throws
		// IllegalArgumentException without consuming a code attempt. A wrong code returns the
		// failed status and sends nothing.
		checkZoneIndexInRange(zoneIndex);
		boolean codeStatus = internalCheckCode(code);
		if (codeStatus) {
			internalArmAfterCodeVerification(zoneIndex);
		}
		return getCodeStatus(codeStatus);
	}

	@Override
	public CodeStatus armZoneWithoutCode(int zoneIndex) {
		logInfo("armZoneWithoutCode({})", zoneIndex);
		checkZoneIndexInRange(zoneIndex);
		checkNoUserIsLoggedIn();

		// Reports success whenever no exception is thrown; an inactive zone raises
		// IllegalStateException instead.
		internalArmAfterCodeVerification(zoneIndex);
		return getCodeStatus(true);
	}

	/**
	 * Per-zone variant: unlike the no-argument override, it rejects an inactive zone instead of
	 * skipping it.
	 */
	private void internalArmAfterCodeVerification(int zoneIndex) {
		if (!isAlarmZoneActive(zoneIndex)) {
			throw new IllegalStateException(
					"Impossible to arm an inactive zone ! [zoneIndex="
							+ zoneIndex
							+ "]. Please activate this zone using alarmZones setter, "
							+ "and then arm operation will be available.");
		}
		internalArmZone(zoneIndex);
	}

	private void internalArmZone(int areaIndex) {
		// Index 0 targets "alarmZone1". Only the command is sent here; the stored status changes
		// when the device's "on" event returns through updateZoneAlarmStatus.
		withDeviceClassObject(
				OnOff.class,
				PREFIX_ALARM_ZONE + (areaIndex + 1),
				dco -> dco.on());
	}

	@Override
	public CodeStatus disarmZone(int zoneIndex, String code) {
		logInfo("disarmZone({})", zoneIndex);
		// Same order as armZone: range check, then code check, then the zone must be active.
		checkZoneIndexInRange(zoneIndex);

		boolean codeStatus = internalCheckCode(code);
		if (codeStatus) {
			internalDisarmAfterCodeVerification(zoneIndex);
		}
		return getCodeStatus(codeStatus);
	}

	@Override
	public CodeStatus disarmZoneWithoutCode(int zoneIndex) {
		logInfo("disarmWithoutCode({})", zoneIndex);
		checkZoneIndexInRange(zoneIndex);
		checkNoUserIsLoggedIn();

		internalDisarmAfterCodeVerification(zoneIndex);

		return getCodeStatus(true);
	}

	private void internalDisarmAfterCodeVerification(int zoneIndex) {
		if (!isAlarmZoneActive(zoneIndex)) {
			throw new IllegalStateException(
					"Impossible to disarm an inactive zone ! [zoneIndex="
							+ zoneIndex
							+ "]. Please activate this zone using alarmZones setter, "
							+ "and then disarm operation will be available.");
		}

		internalDisarmZone(zoneIndex);
	}

	private void internalDisarmZone(int areaIndex) {
		withDeviceClassObject(
				OnOff.class,
				PREFIX_ALARM_ZONE + (areaIndex + 1),
				dco -> dco.off());
	}

	@Override
	public Boolean getIsAlertRaised() {
		// Each alert getter reads the state stored under the name that getIsOnProperty produced
		// for the matching prefix.
		Boolean isAlertRaised = getBooleanState("isAlertRaised");
		logInfo("isAlertRaised : {}", isAlertRaised);
		return isAlertRaised;
	}

	@Override
	public Boolean getIsSilentAlertRaised() {
		Boolean isSilentAlarmRaised = getBooleanState("isSilentAlertRaised");
		logInfo("isSilentAlarmRaised : {}", isSilentAlarmRaised);
		return isSilentAlarmRaised;
	}

	@Override
	public Boolean getIsProtectedEntrance() {
		Boolean isProtectedEntrance = getBooleanState("isProtectedEntrance");
		logInfo("isProtectedEntrance : {}", isProtectedEntrance);
		return isProtectedEntrance;
	}

	@Override
	public Boolean getIsDiscretePrealarmRaised() {
		Boolean isDiscretePrealarmRaised = getBooleanState("isDiscretePrealarmRaised");
		logInfo("isDiscretePrealarmRaised : {}", isDiscretePrealarmRaised);
		return isDiscretePrealarmRaised;
	}

	@Override
	public Boolean getIsIntrusionConfirmed() {
		Boolean isIntrusionConfirmed = getBooleanState("isIntrusionConfirmed");
		logInfo("isIntrusionConfirmed : {}", isIntrusionConfirmed);
		return isIntrusionConfirmed;
	}

	@Override
	public Boolean getIsFireAlarmRaised() {
		Boolean isFireAlarmRaised = getBooleanState("isFireAlarmRaised");
		logInfo("isFireAlarmRaised : {}", isFireAlarmRaised);
		return isFireAlarmRaised;
	}

	@Override
	public Boolean getIsAnomalyDetected() {
		Boolean isAnomalyDetected = getBooleanState("isAnomalyDetected");
		logInfo("isAnomalyDetected : {}", isAnomalyDetected);
		return isAnomalyDetected;
	}

	@Override
	public Boolean getIsTechnicalAlarmRaised() {
		Boolean isTechnicalAlarmRaised = getBooleanState("isTechnicalAlarmRaised");
		logInfo("isTechnicalAlarmRaised : {}", isTechnicalAlarmRaised);
		return isTechnicalAlarmRaised;
	}

	@Override
	protected String getIsOnProperty(String prefix) {
		// Checked explicitly because a switch on a null String would throw NullPointerException.
		if (prefix == null) {
			throw new IllegalArgumentException("Unknown prefix : [" + prefix
					+ "]");
		}
		switch (prefix) {
		case PREFIX_ALERT_RAISED:
			return "isAlertRaised";
		case PREFIX_SILENT_ALERT_RAISED:
			return "isSilentAlertRaised";
		case PREFIX_PROTECTED_ENTRANCE:
			return "isProtectedEntrance";
		case PREFIX_DISCRETE_PREALARM_RAISED:
			return "isDiscretePrealarmRaised";
		case PREFIX_INTRUSION_CONFIRMED:
			return "isIntrusionConfirmed";
		case PREFIX_FIRE_ALARM_RAISED:
			return "isFireAlarmRaised";
		case PREFIX_ANOMALY_DETECTED:
			return "isAnomalyDetected";
		case PREFIX_TECHNICAL_ALARM_RAISED:
			return "isTechnicalAlarmRaised";
		default:
			return super.getIsOnProperty(prefix);
		}
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid,
			String deviceUid, String prefix, Object newValue, Object oldValue) {
		// Only "on" events are routed to zone handling; every other property goes to the parent.
		switch (property) {
		case "on":
			updateOnOffProperty(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
			break;
		default:
			super.handleDeviceEvent(property, itemUid, deviceUid, prefix,
					newValue, oldValue);
			break;
		}
	}

	private void recalcIsArmedAggregate() {
		IsArmedAggregateStateEnum oldValue = this.isArmedAggregate;
		this.isArmedAggregate = getIsArmedAggregateInternal();
		fireUpdatedValue("isArmedAggregate", this.isArmedAggregate, oldValue);
	}

	/**
	 * Only active zones count. Armed plus disarmed gives PARTIALLY_ARMED, all armed gives
	 * FULLY_ARMED, and all disarmed gives FULLY_DISARMED. Any null status, or no active zone at
	 * all, gives null.
	 */
	private IsArmedAggregateStateEnum getIsArmedAggregateInternal() {
		boolean containsArmed = false;
		boolean containsNull = false;
		boolean containsDisarmed = false;

		for (AlarmZone alarmZone : alarmZones) {
			if (alarmZone.getIsActive()) {
				Boolean isArmed = alarmZone.getIsArmed();
				if (isArmed == null) {
					containsNull = true;
				} else if (Boolean.TRUE.equals(isArmed)) {
					containsArmed = true;
				} else {
					containsDisarmed = true;
				}
			}
		}

		IsArmedAggregateStateEnum state;
		if (containsNull) {
			state = null;
		} else if (containsArmed) {
			state = containsDisarmed ? IsArmedAggregateStateEnum.PARTIALLY_ARMED
					: IsArmedAggregateStateEnum.FULLY_ARMED;
		} else {
			state = containsDisarmed ? IsArmedAggregateStateEnum.FULLY_DISARMED
					: null;
		}
		return state;
	}

	private void updateOnOffProperty(String property, String itemUid,
			String deviceUid, String prefix, Object newValue, Object oldValue) {
		// Zone prefixes update zone status, while other "on" prefixes such as alert flags are
		// passed to the parent.
		if (prefix.startsWith(PREFIX_ALARM_ZONE)) {
			updateZoneAlarmStatus((Boolean) newValue,
					getZoneIndexFromPrefix(prefix));
		} else {
			super.handleDeviceEvent(property, itemUid, deviceUid, prefix,
					newValue, oldValue);
		}
	}

	private void updateZoneAlarmStatus(Boolean newValue, Integer zoneIndex) {
		logInfo("updateZoneAlarmStatus({}, {})", newValue, zoneIndex);
		// Prefix numbers are 1-based, so "alarmZone1" updates entry 0. Events for inactive zones
		// are ignored, with nothing stored and no event fired.
		if (isZoneActive(zoneIndex - 1)) {
			AlarmZone[] oldZonesStatus = cloneOldZones();
			alarmZones[zoneIndex - 1].setStatus(newValue);
			fireUpdatedValue("alarmZones", alarmZones, oldZonesStatus);
			recalcIsArmedAggregate();
		}
	}

	/**
	 * Unlike isAlarmZoneActive, this does no range or null check.
	 */
	private boolean isZoneActive(Integer zoneIndex) {
		return alarmZones[zoneIndex].getIsActive();
	}

	private Integer getZoneIndexFromPrefix(String prefix) {
		Integer index = null;
		// Returns null when the prefix does not match the zone pattern.
		if (prefix != null && prefix.matches(ZONE_PREFIX_REGEX)) {
			index = Integer.parseInt(prefix.substring(PREFIX_ALARM_ZONE
					.length()));
		}

		logDebug("getZoneIndexFromPrefix({}): {}", prefix, index);
		return index;
	}

	private void checkZoneIndexInRange(int zoneIndex) {
		// Valid zone indexes run from 0 to 7.
		checkInRange(zoneIndex,
				0,
				MAX_ZONE_COUNT - 1,
				"zoneIndex");
	}

	private void checkInRange(int value, int min, int max,
			String valueName) {
		if ((value < min) || (value > max)) {
			throw new IllegalArgumentException(valueName + " must be in ["
					+ min + "-" + max + "]");
		}
	}

	private boolean isAlarmZoneActive(int index) {
		if ((index < 0) || (index >= MAX_ZONE_COUNT)) {
			throw new IllegalArgumentException("index out of range [0-"
					+ MAX_ZONE_COUNT + "]: " + index);
		}

		// Throws for indexes outside 0-7 and reports false before the zone array exists.
		return alarmZones == null ? false : alarmZones[index].getIsActive();
	}

	/**
	 * These 1-based accessors map to 0-based indexes, e.g. zone 1 checks index 0.
	 */
	public boolean isAlarmZone1Active() {
		return isAlarmZoneActive(0);
	}

	public boolean isAlarmZone2Active() {
		return isAlarmZoneActive(1);
	}

	public boolean isAlarmZone3Active() {
		return isAlarmZoneActive(2);
	}

	public boolean isAlarmZone4Active() {
		return isAlarmZoneActive(3);
	}

	public boolean isAlarmZone5Active() {
		return isAlarmZoneActive(4);
	}

	public boolean isAlarmZone6Active() {
		return isAlarmZoneActive(5);
	}

	public boolean isAlarmZone7Active() {
		return isAlarmZoneActive(6);
	}

	public boolean isAlarmZone8Active() {
		return isAlarmZoneActive(7);
	}
}
