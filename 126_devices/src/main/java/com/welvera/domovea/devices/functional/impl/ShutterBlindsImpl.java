/*
 * Models a shutter or blind on top of an inverted on/off base whose on/off state stands for
 * automatism activation. Commands go out through device class objects chosen by prefix:
 * ShutterBlind under shutter for movement and slat steps, and Dimmer under shutterPosition or
 * slatsAngle for absolute levels. Incoming events return through handleDeviceEvent into position,
 * slatsAngle and the isOpen/isClosed pair, and recalcOpenState derives openState from that pair.
 * The persisted shutterType decides which slat and position commands are allowed. Each
 * configuration setter checks permission and writability, fires a change event and then reapplies
 * the configuration.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.Dimmer;
import com.welvera.domovea.devices.dco.ShutterBlind;
import com.welvera.domovea.devices.enums.ShutterOpenStateEnum;
import com.welvera.domovea.devices.enums.ShutterOpenStateIndicationTypeEnum;
import com.welvera.domovea.devices.enums.ShutterTypeEnum;
import com.welvera.domovea.devices.functional.ShutterBlinds;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public class ShutterBlindsImpl extends AbstractOnOffInvertedDeviceImpl implements ShutterBlinds {

	/**
	 * These are pieces of the exception text thrown when a slat command reaches a shutter whose
	 * type is not SHUTTER_BLINDS. The current type and SHUTTER_BLINDS are spliced between them.
	 */
	private static final String LOG_MESSAGE_START = "Shutter cannot increase slats angle when shutterType is ";
	private static final String LOG_MESSAGE_MIDDLE = "Please check device configuration and set this shutter to ";
	private static final String LOG_MESSAGE_END = " if this shutter has slats.";

	/**
	 * Prefixes pick which device class object a command targets and which channel an incoming
	 * event came from. opened and closed feed the two-bit open state, and openedClosed is the key
	 * name that upgradeVersion 1 renames to.
	 */
	static final String PREFIX_SLATSANGLE = "slatsAngle";
	static final String PREFIX_SHUTTER = "shutter";
	static final String PREFIX_SHUTTERPOSITION = "shutterPosition";
	static final String PREFIX_SHUTTERAUTOMATISM = "shutterAutomatism";
	static final String PREFIX_OPENED = "opened";
	static final String PREFIX_CLOSED = "closed";
	static final String PREFIX_OPENED_CLOSED = "openedClosed";

	@PropertyReset("openState")
	private ShutterOpenStateEnum openState;

	/**
	 * isOpen and isClosed are raw inputs to openState and are never fired as properties
	 * themselves. Null means that side has not reported yet.
	 */
	@PropertyReset("#PropertyReset.NONE#")
	private Boolean isOpen;
	@PropertyReset("#PropertyReset.NONE#")
	private Boolean isClosed;
	@PropertyReset("position")
	private Integer position;
	@PropertyReset("slatsAngle")
	private Integer slatsAngle;

	/**
	 * isAutomatismSupported gates setAutomatismActivationStatus, and shutterType gates the slat
	 * and position commands.
	 */
	@PropertyOption(name = "isAutomatismSupported", isPersistable = true)
	private boolean isAutomatismSupported;

	@PropertyOption(name = "shutterType", isPersistable = true)
	private ShutterTypeEnum shutterType;

	@PropertyOption(name = "openStateIndicationType", isPersistable = true)
	private ShutterOpenStateIndicationTypeEnum openStateIndicationType;

	protected ShutterBlindsImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		// The base on/off state is published as automatismActivationStatus and is driven through
		// the shutterAutomatism prefix.
		super(uid, properties, factory, "automatismActivationStatus", PREFIX_SHUTTERAUTOMATISM);
	}

	@Override
	protected void initializeDeviceFields() {
		// Base fields are set up first. Missing persisted options then get defaults through the
		// public setters, so the defaults also pass the permission and writability checks, fire
		// update events and trigger applyUpdatedConfiguration.
		super.initializeDeviceFields();
		if (shutterType == null)
			setShutterType(ShutterTypeEnum.SHUTTER);
		if (openStateIndicationType == null)
			setOpenStateIndicationType(ShutterOpenStateIndicationTypeEnum.TWO_TIMES_ONE_BIT);
	}

	@Override
	public ShutterOpenStateEnum getOpenState() {
		logDebug("getOpenState : {}", openState);
		return openState;
	}

	@Override
	public Integer getPosition() {
		logDebug("getPosition : {}", position);
		return position;
	}

	@Override
	public Integer getSlatsAngle() {
		logDebug("getSlatsAngle : {}", slatsAngle);
		return slatsAngle;
	}

	@Override
	public Boolean getAutomatismActivationStatus() {
		// Automatism activation has no field of its own; it is the base class on/off state.
		Boolean automatismActivationStatus = getIsOn();
		logDebug("getAutomatismActivationStatus : {}", automatismActivationStatus);
		return automatismActivationStatus;
	}

	@Override
	public boolean getIsAutomatismSupported() {
		logDebug("getIsAutomatismSupported : {}", isAutomatismSupported);
		return isAutomatismSupported;
	}

	@Override
	public void open() {
		logInfo("open");
		// Every movement command goes to the ShutterBlind object registered under the shutter
		// prefix.
		withDeviceClassObject(ShutterBlind.class, PREFIX_SHUTTER, dco -> dco.startUpMovement());
	}

	@Override
	public void close() {
		logInfo("close");
		withDeviceClassObject(ShutterBlind.class, PREFIX_SHUTTER, dco -> dco.startDownMovement());
	}

	@Override
	public void stop() {
		logInfo("stop");
		withDeviceClassObject(ShutterBlind.class, PREFIX_SHUTTER, dco -> dco.stopMovement());
	}

	@Override
	public void stepIncreaseSlatsAngle() {
		logInfo("stepIncreaseSlatsAngle");
		// Slat steps are allowed only for SHUTTER_BLINDS. Any other type throws
		// IllegalStateException before any device call is made.
		if (hasSlats())
			withDeviceClassObject(ShutterBlind.class, PREFIX_SHUTTER, dco -> dco.stepIncreaseSlatsAngle());
		else
			throw new IllegalStateException(LOG_MESSAGE_START + shutterType + ". " + LOG_MESSAGE_MIDDLE
					+ ShutterTypeEnum.SHUTTER_BLINDS + LOG_MESSAGE_END);
	}

	@Override
	public void stepDecreaseSlatsAngle() {
		logInfo("stepDecreaseSlatsAngle");
		if (hasSlats())
			withDeviceClassObject(ShutterBlind.class, PREFIX_SHUTTER, dco -> dco.stepDecreaseStatsAngle());
		else
			throw new IllegalStateException(LOG_MESSAGE_START + shutterType + ". " + LOG_MESSAGE_MIDDLE
					+ ShutterTypeEnum.SHUTTER_BLINDS + LOG_MESSAGE_END);
	}

	@Override
	public void setPosition(int position) {
		logInfo("setPosition({})", position);
		// The range check runs before the type check. The value is then narrowed to byte for the
		// Dimmer under shutterPosition, so only its low 8 bits are sent.
		checkInRange(position, "position");
		if (canSetPosition())
			withDeviceClassObject(Dimmer.class, PREFIX_SHUTTERPOSITION, dco -> dco.setLevel((byte) position));
		else
			throw new IllegalStateException("Shutter cannot set position when shutterType is " + shutterType + ". "
					+ "Please check device configuration and set this shutter to either " + ShutterTypeEnum.SHUTTER_EXTENDED
					+ " or " + ShutterTypeEnum.SHUTTER_BLINDS + " if this shutter is capable of setting its position.");
	}

	@Override
	public void setSlatsAngle(int angle) {
		logInfo("setSlatsAngle({})", angle);
		checkInRange(angle, "slatsAngle");
		// This follows the same pattern as setPosition but uses the Dimmer under slatsAngle, and
		// only SHUTTER_BLINDS qualifies.
		if (hasSlats())
			withDeviceClassObject(Dimmer.class, PREFIX_SLATSANGLE, dco -> dco.setLevel((byte) angle));
		else
			throw new IllegalStateException(LOG_MESSAGE_START + shutterType + ". " + LOG_MESSAGE_MIDDLE
					+ ShutterTypeEnum.SHUTTER_BLINDS + LOG_MESSAGE_END);
	}

	@Override
	public void setAutomatismActivationStatus(boolean status) {
		logInfo("setAutomatismActivationStatus({})", status);
		// true maps to switchOn and false to switchOff on the base. When automatism is not
		// supported, both directions throw.
		if (isAutomatismSupported)
			if (status)
				switchOn();
			else
				switchOff();
		else
			throw new IllegalStateException("Impossible to activate or deactivate automatism when automatism is NOT supported. "
					+ "Please check device configuration and set \"isAutomatismSupported\" property to true if needed.");
	}

	@Override
	public void setIsAutomatismSupported(boolean status) {
		logInfo("setIsAutomatismSupported({})", status);

		// Permission and writability are checked before any state changes. The old value is
		// captured so the event carries both values, and the configuration is reapplied last.
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();

		boolean oldValue = isAutomatismSupported;
		this.isAutomatismSupported = status;
		fireUpdatedValue("isAutomatismSupported", isAutomatismSupported, oldValue);

		applyUpdatedConfiguration();
	}

	@Override
	public ShutterTypeEnum getShutterType() {
		logDebug("getShutterType : {}", shutterType);
		return shutterType;
	}

	@Override
	public void setShutterType(ShutterTypeEnum shutterType) {
		logInfo("setShutterType({})", shutterType);

		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();
		// This is the same guarded sequence as setIsAutomatismSupported plus a null check, so a
		// null type never reaches hasSlats or canSetPosition.
		checkNotNull(shutterType, "shutterType");

		ShutterTypeEnum oldValue = this.shutterType;
		this.shutterType = shutterType;
		fireUpdatedValue("shutterType", this.shutterType, oldValue);

		applyUpdatedConfiguration();
	}

	@Override
	public ShutterOpenStateIndicationTypeEnum getOpenStateIndicationType() {
		logDebug("getOpenStateIndicationType : {}", openStateIndicationType);
		return openStateIndicationType;
	}

	@Override
	public void setOpenStateIndicationType(ShutterOpenStateIndicationTypeEnum openStateIndicationType) {
		logInfo("setOpenStateIndicationType({})", openStateIndicationType);

		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();
		// The null check keeps hasOpenCloseStateOnOneByte and hasOpenCloseStateOnTwoBits working
		// against a set value.
		checkNotNull(openStateIndicationType, "openStateIndicationType");

		ShutterOpenStateIndicationTypeEnum oldValue = this.openStateIndicationType;
		this.openStateIndicationType = openStateIndicationType;
		fireUpdatedValue("openStateIndicationType", this.openStateIndicationType, oldValue);

		applyUpdatedConfiguration();
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
		// Routing is by property. state carries an opened or closed boolean. sensorByteValue
		// carries the one-byte open/closed form and must be a Byte or the cast fails. level
		// carries a Dimmer level. Anything else goes to the base class.
		switch (property) {
		case "state":
			handleBooleanStatusUpdate(newValue, prefix);
			break;
		case "sensorByteValue":
			handleOpenClosedStatusChanged((Byte) newValue);
			break;
		case "level":
			handleDimmerLevelUpdate(property, itemUid, deviceUid, prefix, newValue, oldValue);
			break;
		default:
			super.handleDeviceEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
			break;
		}
	}

	private void handleDimmerLevelUpdate(String property, String itemUid, String deviceUid, String prefix, Object newValue,
			Object oldValue) {
		// The prefix tells which Dimmer reported: shutterPosition updates position, slatsAngle
		// updates slatsAngle, and any other prefix is only logged.
		if (PREFIX_SHUTTERPOSITION.equals(prefix)) {
			Integer oldPositionValue = position;
			// Any Number is accepted and truncated to int.
			this.position = ((Number) newValue).intValue();
			fireUpdatedValue("position", position, oldPositionValue);

		} else if (PREFIX_SLATSANGLE.equals(prefix)) {
			Integer oldSlatsAngleValue = slatsAngle;
			this.slatsAngle = ((Number) newValue).intValue();
			fireUpdatedValue("slatsAngle", slatsAngle, oldSlatsAngleValue);
		} else
			logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
	}

	void recalcOpenState() {

		ShutterOpenStateEnum newOpenState;
		// If either side is unknown, the current state is kept. If open and closed are both true,
		// the pair is contradictory and the state is also kept. Open only gives FULLY_OPEN, closed
		// only gives FULLY_CLOSED, and neither gives PARTIALLY_OPEN.
		if (isOpen == null || isClosed == null)
			newOpenState = openState;
		else if (isOpen)
			if (isClosed)
				newOpenState = openState;
			else
				newOpenState = ShutterOpenStateEnum.FULLY_OPEN;
		else if (isClosed)
			newOpenState = ShutterOpenStateEnum.FULLY_CLOSED;
		else
			newOpenState = ShutterOpenStateEnum.PARTIALLY_OPEN;

		// When we received an error, do not change openStatus
		fireOpenStateUpdated(newOpenState);

	}

	/**
	 * Stores the new state and fires openState with the previous value, even when recalcOpenState
	 * kept it unchanged.
	 */
	private void fireOpenStateUpdated(ShutterOpenStateEnum newOpenState) {

		ShutterOpenStateEnum oldValue = openState;
		this.openState = newOpenState;

		fireUpdatedValue("openState", openState, oldValue);
	}

	private void handleBooleanStatusUpdate(Object newValue, String prefix) {
		// Non-Boolean values, null included, are rejected before the prefix is dispatched.
		if (newValue instanceof Boolean)
			handleBooleanStatusUpdate(((Boolean) newValue).booleanValue(), prefix);
		else
			throw new IllegalArgumentException("Invalid value : [" + newValue + "]");
	}

	private void handleBooleanStatusUpdate(boolean newValue, String prefix) {
		// A null prefix is tested separately because a switch on a null String would throw
		// NullPointerException. Both a null prefix and an unknown prefix raise
		// IllegalArgumentException.
		if (prefix != null)
			switch (prefix) {
			case PREFIX_OPENED:
				handleOpenedStatusChanged(newValue);
				break;
			case PREFIX_CLOSED:
				handleClosedStatusChanged(newValue);
				break;
			default:
				throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
			}
		else
			throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
	}

	private void handleOpenedStatusChanged(boolean isOpen) {
		// A true opened report forces isClosed to false, so this path never leaves both true. A
		// false report leaves isClosed as it was, so while isClosed is still null the openState
		// stays put.
		this.isOpen = isOpen;
		if (this.isOpen)
			this.isClosed = false;

		recalcOpenState();
	}

	private void handleClosedStatusChanged(boolean isClosed) {
		// This mirrors handleOpenedStatusChanged for the closed contact.
		this.isClosed = isClosed;
		if (this.isClosed)
			this.isOpen = false;

		recalcOpenState();
	}

	private void handleOpenClosedStatusChanged(byte newValue) {
		// store the 2 boolean values
		boolean messageIsOpen = (newValue & 0x1) == 0x1;
		// Bit 0 means open and bit 1 means closed; other bits are ignored. 0x01 gives FULLY_OPEN,
		// 0x02 gives FULLY_CLOSED and 0x00 gives PARTIALLY_OPEN.
		boolean messageIsClosed = (newValue & 0x2) == 0x2;

		// A byte with both bits set, such as 0x03, is dropped and leaves isOpen, isClosed and
		// openState untouched.
		if (!messageIsOpen || !messageIsClosed) {
			this.isOpen = messageIsOpen;
			this.isClosed = messageIsClosed;

			recalcOpenState();
		}
	}

	@Override
	public boolean canSetPosition() {
		// Positioning needs SHUTTER_BLINDS or SHUTTER_EXTENDED; the default SHUTTER cannot
		// position.
		return shutterType == ShutterTypeEnum.SHUTTER_BLINDS || shutterType == ShutterTypeEnum.SHUTTER_EXTENDED;
	}

	@Override
	public boolean hasSlats() {
		return shutterType == ShutterTypeEnum.SHUTTER_BLINDS;
	}

	@Override
	public boolean hasOpenCloseStateOnOneByte() {
		return openStateIndicationType == ShutterOpenStateIndicationTypeEnum.ONE_BYTE;
	}

	@Override
	public boolean hasOpenCloseStateOnTwoBits() {
		// The default from initializeDeviceFields is TWO_TIMES_ONE_BIT, so this returns true
		// unless the type is reconfigured.
		return openStateIndicationType == ShutterOpenStateIndicationTypeEnum.TWO_TIMES_ONE_BIT;
	}

	@Override
	public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
		switch (toVersion) {
		case 1:
			// Version 1 renames configuration keys, so opened_closed.dp_status.x becomes
			// openedClosed.dp_status.x. Other target versions go to the base class.
			upgradeConfigurationKeyName("opened_closed\\.dp_status\\..+", (matcher, key) -> key.replace("opened_closed", PREFIX_OPENED_CLOSED));
			break;
		default:
			super.upgradeVersion(toVersion);
			break;
		}
	}
}
