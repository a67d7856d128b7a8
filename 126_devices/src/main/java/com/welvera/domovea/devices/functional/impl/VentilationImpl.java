/*
 * Models a ventilation device on top of a boolean device base. It keeps configuration (selection
 * type, indication type, number of speeds, turbo settings), turns speed requests into on/off
 * channel commands or a percentage byte command, and rebuilds the speed property from device
 * events. The selection and indication types together give the ventilation mode, PERCENTAGE or
 * STEP, and changing either re-clamps numberOfSpeed and turboSpeed. Channel status events set bits
 * in a BitSet and restart a 200 ms timer whose expiry derives speed from the highest set bit,
 * while value events set speed directly. Turbo sends turboSpeed, starts a timer of turboDuration
 * seconds, and on expiry or turboOff restores the last speed recorded while turbo was off;
 * upgradeVersion rewrites old configuration key names.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.BooleanCommand;
import com.welvera.domovea.devices.dco.ByteCommand;
import com.welvera.domovea.devices.dco.OnOff;
import com.welvera.domovea.devices.enums.FanIndicationTypeEnum;
import com.welvera.domovea.devices.enums.FanSelectionTypeEnum;
import com.welvera.domovea.devices.enums.VentilationMode;
import com.welvera.domovea.devices.functional.Ventilation;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.util.timer.Timer;

import java.util.BitSet;
import java.util.Map;

/**
 * In on/off mode the isOn state comes through the onoff prefix; otherwise updateSpeed derives it
 * from the speed.
 */
public class VentilationImpl extends AbstractBooleanDevice implements Ventilation {


    //
    // PROPERTIES CONSTANTS
    //

    private static final String SPEED_ONOFF = "speedOnOff";
    /**
     * These base names are joined with the Command and Status suffixes to form the device
     * prefixes, and they also give the new key names in the upgrade rewrites.
     */
    private static final String SPEED_PERCENTAGE = "speedPercentage";
    private static final String SPEED_VALUE = "speedValue";
    private static final String LEVEL = "level";
    private static final String ACTIVATE = "activate";
    /**
     * Replaces the old "activate" and "level" datapoint words when keys are upgraded to versions 2
     * and 3.
     */
    private static final String COMMAND="command";

    /**
     * The only prefix getIsOnProperty accepts, and the one switchOn and switchOff drive in on/off
     * mode.
     */
    static final String PREFIX_ONOFF = "onoff";

    /**
     * Used only by upgradeToVersion1 to build the interim key form "speed_onoff_" plus the speed
     * index.
     */
    private static final String PREFIX_SPEED_ONOFF_BASE_OLD = "speed_onoff_";
    private static final String COMMAND_SUFFIX = "Command";
    private static final String STATUS_SUFFIX = "Status";

    /**
     * Built by concatenation, for example "speedOnOff" + 1 + "Command" gives "speedOnOff1Command".
     * Status names are mapped to bit indexes by getPrefixIndexStatus, and Command names are picked
     * by getOnOffPrefixForSpeedCommand.
     */
    static final String PREFIX_SPEED_ONOFF_1 = SPEED_ONOFF + 1;
    static final String PREFIX_SPEED_ONOFF_1_COMMAND = PREFIX_SPEED_ONOFF_1 + COMMAND_SUFFIX;
    static final String PREFIX_SPEED_ONOFF_1_STATUS = PREFIX_SPEED_ONOFF_1 + STATUS_SUFFIX;

    static final String PREFIX_SPEED_ONOFF_2 = SPEED_ONOFF + 2;
    static final String PREFIX_SPEED_ONOFF_2_COMMAND = PREFIX_SPEED_ONOFF_2 + COMMAND_SUFFIX;
    static final String PREFIX_SPEED_ONOFF_2_STATUS = PREFIX_SPEED_ONOFF_2 + STATUS_SUFFIX;

    static final String PREFIX_SPEED_ONOFF_3 = SPEED_ONOFF + 3;
    static final String PREFIX_SPEED_ONOFF_3_COMMAND = PREFIX_SPEED_ONOFF_3 + COMMAND_SUFFIX;
    static final String PREFIX_SPEED_ONOFF_3_STATUS = PREFIX_SPEED_ONOFF_3 + STATUS_SUFFIX;

    static final String PREFIX_SPEED_ONOFF_4 = SPEED_ONOFF + 4;
    static final String PREFIX_SPEED_ONOFF_4_COMMAND = PREFIX_SPEED_ONOFF_4 + COMMAND_SUFFIX;
    static final String PREFIX_SPEED_ONOFF_4_STATUS = PREFIX_SPEED_ONOFF_4 + STATUS_SUFFIX;

    static final String PREFIX_SPEED_ONOFF_5 = SPEED_ONOFF + 5;
    static final String PREFIX_SPEED_ONOFF_5_COMMAND = PREFIX_SPEED_ONOFF_5 + COMMAND_SUFFIX;
    static final String PREFIX_SPEED_ONOFF_5_STATUS = PREFIX_SPEED_ONOFF_5 + STATUS_SUFFIX;

    static final String PREFIX_SPEED_ONOFF_6 = SPEED_ONOFF + 6;
    static final String PREFIX_SPEED_ONOFF_6_COMMAND = PREFIX_SPEED_ONOFF_6 + COMMAND_SUFFIX;
    static final String PREFIX_SPEED_ONOFF_6_STATUS = PREFIX_SPEED_ONOFF_6 + STATUS_SUFFIX;

    /**
     * The Command variant is the one prefix that receives the ByteCommand when the selection type
     * is PERCENTAGE.
     */
    static final String PREFIX_SPEED_PERCENTAGE = SPEED_PERCENTAGE;
    static final String PREFIX_SPEED_PERCENTAGE_COMMAND = PREFIX_SPEED_PERCENTAGE + COMMAND_SUFFIX;
    static final String PREFIX_SPEED_PERCENTAGE_STATUS = PREFIX_SPEED_PERCENTAGE + STATUS_SUFFIX;

    static final String PREFIX_SPEED_VALUE = SPEED_VALUE;


    //
    // FIELDS
    //

    /*
    * Properties
    */
    @PropertyOption(name = "numberOfSpeed", isPersistable = true)
    private int numberOfSpeed;

    /**
     * When true, switchOn and switchOff act on the onoff prefix, and updateSpeed no longer derives
     * isOn from the speed.
     */
    @PropertyOption(name = "isModeOnOff", isPersistable = true)
    private boolean isModeOnOff;

    /**
     * Together with fanLevelSelectionType this decides getVentilationMode. Both stay null until
     * initializeDeviceFields sets their defaults.
     */
    @PropertyOption(name = "fanLevelIndicationType", isPersistable = true)
    private FanIndicationTypeEnum fanLevelIndicationType;

    /**
     * Also picks the command path in setSpeedInternal: ONOFF drives one channel per speed,
     * PERCENTAGE sends one byte.
     */
    @PropertyOption(name= "fanLevelSelectionType", isPersistable = true)
    private FanSelectionTypeEnum fanLevelSelectionType;

    @PropertyOption(name = "isTurboEnabled", isPersistable = true)
    private boolean isTurboEnabled;

    /**
     * In STEP mode this is a level from 1 to numberOfSpeed; in percentage mode it is a value from
     * 0 to 100. ensureTurboSpeedIsValid enforces both ranges.
     */
    @PropertyOption(name = "turboSpeed", isPersistable = true)
    private int turboSpeed;

    /**
     * Seconds. startTurboTimer multiplies it by SECONDS_MILLIS_FACTOR, so the value is read each
     * time a turbo starts.
     */
    @PropertyOption(name = "turboDuration", isPersistable = true)
    private int turboDuration;

    /**
     * Not persisted. It is true only between startTurboInternal and stopTurboInternal, and while
     * true updateNormalSpeed records nothing.
     */
    @PropertyOption(name = "isTurboOn", isPersistable = false)
    @PropertyReset("isTurboOn")
    private boolean isTurboOn;

    /**
     * Last positive speed seen while turbo was off. switchOn prefers it over the current speed.
     */
    @PropertyReset("#PropertyReset.NONE#")
    private Integer normalSpeedOnSwitchOn;

    /**
     * Last speed, including 0, seen while turbo was off. It is sent again when turbo ends through
     * turboOffInternal.
     */
    @PropertyReset("#PropertyReset.NONE#")
    private Integer normalSpeedAfterTurboEnd;

    /**
     * Bit n-1 holds the reported state of channel n. It is created on the first channel status
     * event.
     */
    @PropertyReset("#PropertyReset.NONE#")
    private BitSet speedBitSet;

    /**
     * Last speed reported by the device, clamped to 0..numberOfSpeed. It stays null until the
     * first event.
     */
    @PropertyReset("speed")
    private Integer speed;

    /*
    * Constants
    */
    private static final int PERIOD_TIMER_BEFORE_PROPERTY_CHANGE = 200;

    /**
     * Used only when the stored turboDuration is 0 at initialization.
     */
    private static final int DEFAULT_TURBO_DURATION = 60;

    /**
     * Percentage mode fixes numberOfSpeed at 100, so speed, turbo speed and the clamps in
     * updateSpeed all work on a 0..100 scale.
     */
    private static final int DEFAULT_NUMBER_OF_SPEED_PERCENTAGE_MODE = 100;
    private static final int MIN_NUMBER_OF_SPEED_STEP_MODE = 1;
    private static final int MAX_NUMBER_OF_SPEED_STEP_MODE = 6;
    private static final int MAX_NUMBER_OF_SPEED_PERCENTAGE_MODE = 100;

    private static final long SECONDS_MILLIS_FACTOR = 1000L;

    private static final String LOG_TIMER_NOT_FOUND = "This might be a major issue, please check that ZalnoRen Timer Service " +
            "implementation is available.";


    //
    // CONSTRUCTORS
    //

    protected VentilationImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> fiFactory) {
        // "isOn" names the boolean state that getIsOnProperty, getBooleanState and
        // updateBooleanState all use.
        super(uid, properties, fiFactory, "isOn");
        logInfo("Constructor : {}, {}, {}", uid, properties, fiFactory);
    }


    @Override
    protected void initializeDeviceFields() {
        // Runs first so the base fields are ready before the ventilation defaults, which fire
        // events, are applied.
        super.initializeDeviceFields();

        // If fanLevelIndicationType is not initialized, then it is considered as PERCENTAGE mode
        if (fanLevelIndicationType == null) {
            // Goes through the public setter, so the permission and writability checks, the update
            // events and applyUpdatedConfiguration also run during initialization. While the
            // selection type is still null, getVentilationMode returns null and the clamping
            // inside the setter treats that as non-STEP. The explicit call below runs the clamping
            // again once both types are known.
            setFanLevelIndicationType(FanIndicationTypeEnum.PERCENTAGE);
        }

        // If fanLevelSelectionType is not initialized, then it is considered as PERCENTAGE mode
        if (fanLevelSelectionType == null) {
            setFanLevelSelectionType(FanSelectionTypeEnum.PERCENTAGE);
        }

        // Ensure numberOfSpeed and turboSpeed are valid for the current ventilation mode
        ensureSpeedValuesAreValid();

        // If turboDuration is not initialized, it is intialized to 60
        // otherwise, turboDuration is considered to be valid from 5 to 18000
        int oldTurboDuration = turboDuration;
        // Examples: 0 becomes 60, 3 becomes 5, 20000 becomes 18000, and 120 stays 120. This
        // 5..18000 clamp runs only here; setTurboDuration stores its value after checkInRange
        // only.
        turboDuration = (turboDuration == 0) ? DEFAULT_TURBO_DURATION : Math.max(5, Math.min(18000, turboDuration));
        fireUpdatedValue("turboDuration", turboDuration, oldTurboDuration);
    }

    /**
     * numberOfSpeed must be fixed first because the turbo clamp reads it as its upper bound in
     * STEP mode and as the reset value in percentage mode.
     */
    private void ensureSpeedValuesAreValid() {
        ensureNumberOfSpeedIsValid();
        ensureTurboSpeedIsValid();
    }

    /**
     * NumberOfSpeed is valid if :
     * - If we are in STEP mode: between [1,6] only (6 if not set)
     * <p>
     * - Otherwise we are always into Percentage mode and numberOfSpeed is initialize to 100
     */
    private void ensureNumberOfSpeedIsValid() {
        int oldNumberOfSpeed = numberOfSpeed;
        // getVentilationMode may return null during initialization. STEP.equals(null) is false, so
        // that case takes the percentage branch.
        if (VentilationMode.STEP.equals(getVentilationMode())) {
            if (numberOfSpeed <= 0) {
                // An unset or negative count becomes the maximum: in STEP mode 0 gives 6 and 9
                // gives 6, while 4 stays 4.
                numberOfSpeed = VentilationImpl.MAX_NUMBER_OF_SPEED_STEP_MODE;
            } else {
                // Ensure speed is valid for ON/OFF/Value Mode
                numberOfSpeed = Math.max(VentilationImpl.MIN_NUMBER_OF_SPEED_STEP_MODE, Math.min(VentilationImpl.MAX_NUMBER_OF_SPEED_STEP_MODE, numberOfSpeed));
            }
        } else {
            // Percentage mode overwrites any stored count with 100, whatever was persisted.
            numberOfSpeed = VentilationImpl.DEFAULT_NUMBER_OF_SPEED_PERCENTAGE_MODE;
        }

        fireUpdatedValue("numberOfSpeed", numberOfSpeed, oldNumberOfSpeed);
    }

    /**
     * TurboSpeed is valid if :
     * - If we are in STEP mode: between [1,numberOfSpeed] (numberOfSpeed if not set)
     * <p>
     * - Otherwise TurboSpeed's value may varied with 2 differents ranges :
     * - if <= 6 then turboSpeed is reset to min(numberOfSpeed, 100)
     * - if > 6 then turboSpeed is valid by between [0,100]
     */
    private synchronized void ensureTurboSpeedIsValid() {
        int oldTurboSpeed = turboSpeed;
        // Example in STEP mode with numberOfSpeed 4: turbo 0 becomes 4, 7 becomes 4, and 2 stays
        // 2.
        if (VentilationMode.STEP.equals(getVentilationMode())) {
            if (turboSpeed <= 0) {
                turboSpeed = numberOfSpeed;
            } else {
                turboSpeed = Math.max(VentilationImpl.MIN_NUMBER_OF_SPEED_STEP_MODE, Math.min(this.numberOfSpeed, turboSpeed));
            }
        } else {
            // In percentage mode values of 6 or less are taken as leftover step levels and
            // replaced by min(numberOfSpeed, 100). Since numberOfSpeed is 100 here, turbo 3
            // becomes 100, while 80 stays 80 and 150 becomes 100.
            if (turboSpeed <= VentilationImpl.MAX_NUMBER_OF_SPEED_STEP_MODE) {
                turboSpeed = Math.min(numberOfSpeed, VentilationImpl.MAX_NUMBER_OF_SPEED_PERCENTAGE_MODE);
            } else {
                turboSpeed = Math.max(0, Math.min(VentilationImpl.MAX_NUMBER_OF_SPEED_PERCENTAGE_MODE, turboSpeed));
            }
        }
        fireUpdatedValue("turboSpeed", turboSpeed, oldTurboSpeed);
    }

    /*
     * Method returning the onoff boolean property linked to a given prefix
     */
    @Override
    protected String getIsOnProperty(String prefix) {
        // Any prefix other than "onoff" throws, so the base class can resolve isOn only for that
        // prefix.
        if (PREFIX_ONOFF.equals(prefix)) {
            return "isOn";
        } else {
            throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
        }
    }


    //
    // METHODS
    //

    public boolean getIsModeOnOff() {
        logDebug("getIsModeOnOff() : {}", isModeOnOff);
        return isModeOnOff;
    }

    /**
     * Flipping this changes how switchOn and switchOff reach the device and whether speed events
     * keep isOn up to date.
     */
    public void setIsModeOnOff(boolean newValue) {
        logInfo("setIsModeOnOff({})", newValue);

        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();

        final boolean oldValue = this.isModeOnOff;
        this.isModeOnOff = newValue;
        fireUpdatedValue("isModeOnOff", this.isModeOnOff, oldValue);

        // Called last, so it sees the new value after the update event has been fired.
        applyUpdatedConfiguration();
    }


    public int getNumberOfSpeed() {
        logDebug("getSpeedNumber() : {}", numberOfSpeed);
        return numberOfSpeed;
    }

    public void setNumberOfSpeed(int newValue) {
        logInfo("setNumberOfSpeed({})", newValue);

        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();

        // Only STEP mode accepts a new count. Any mode that is not STEP, including null, falls
        // through to the IllegalStateException, because percentage mode keeps the count at 100.
        checkInRange(newValue, "numberOfSpeed");
        if (VentilationMode.STEP.equals(getVentilationMode())) {
            if ((newValue >= MIN_NUMBER_OF_SPEED_STEP_MODE) && (newValue <= MAX_NUMBER_OF_SPEED_STEP_MODE)) {
                Integer oldValue = this.numberOfSpeed;
                this.numberOfSpeed = newValue;
                fireUpdatedValue("numberOfSpeed", this.numberOfSpeed, oldValue);

                // To ensure turboSpeed is still valid
                ensureTurboSpeedIsValid();

                // Runs after turboSpeed has been re-clamped to the new count, so the applied
                // configuration never holds a turbo level above numberOfSpeed. Example: count
                // lowered from 6 to 3 with turbo 5 leaves turbo 3.
                applyUpdatedConfiguration();

                return;
            } else {
                throw new IllegalArgumentException(String.format("Invalid number of speed, only accept between %1$d and %2$d", MIN_NUMBER_OF_SPEED_STEP_MODE, MAX_NUMBER_OF_SPEED_STEP_MODE));
            }
        }
        // Reached only when the mode is not STEP; a STEP-mode value outside 1..6 throws
        // IllegalArgumentException instead.
        throw new IllegalStateException("Cannot set number of speed when ventilationMode is " + getVentilationMode() + ". Please check device's configuration and set ventilationMode to " + VentilationMode.STEP + " if device is capable of working in 'step mode'.");
    }

    @CoverageIgnore(reason = "trivial")
    public FanSelectionTypeEnum getFanLevelSelectionType() {
        logDebug("getFanSelectionType() : {}", fanLevelSelectionType);
        return fanLevelSelectionType;
    }

    public void setFanLevelSelectionType(FanSelectionTypeEnum fanSelectionType) {
        logInfo("setFanSelectionType({})", fanSelectionType);

        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();

        checkNotNull(fanSelectionType, "fanLevelSelectionType");

        // The mode is captured before the field changes so the ventilationMode event can compare
        // old and new. Example: with indication PERCENTAGE, moving selection from PERCENTAGE to
        // ONOFF changes the mode from PERCENTAGE to STEP.
        VentilationMode oldMode = this.getVentilationMode();

        final FanSelectionTypeEnum oldValue = this.fanLevelSelectionType;
        this.fanLevelSelectionType = fanSelectionType;
        fireUpdatedValue("fanLevelSelectionType", this.fanLevelSelectionType, oldValue);

        // If change leads to a different mode: fire an updated value
        fireUpdatedValue("ventilationMode", this.getVentilationMode(), oldMode);

        // Ensure Speed values are always valid
        ensureSpeedValuesAreValid();

        applyUpdatedConfiguration();
    }

    @CoverageIgnore(reason = "trivial")
    public FanIndicationTypeEnum getFanLevelIndicationType() {
        logDebug("getFanIndicationType : {}", fanLevelIndicationType);
        return fanLevelIndicationType;
    }

    public void setFanLevelIndicationType(FanIndicationTypeEnum fanIndicationType) {
        logInfo("setFanIndicationType({})", fanIndicationType);

        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();

        checkNotNull(fanIndicationType, "fanLevelIndicationType");

        // Example: with selection PERCENTAGE, moving indication from PERCENTAGE to VALUE changes
        // the mode from PERCENTAGE to STEP, and then numberOfSpeed drops from 100 to the STEP
        // range.
        VentilationMode oldMode = this.getVentilationMode();

        final FanIndicationTypeEnum oldValue = this.fanLevelIndicationType;
        this.fanLevelIndicationType = fanIndicationType;
        fireUpdatedValue("fanLevelIndicationType", this.fanLevelIndicationType, oldValue);

        // If change leads to a different mode: fire an updated value
        fireUpdatedValue("ventilationMode", this.getVentilationMode(), oldMode);

        // Ensure Ventilation values are always valid
        ensureSpeedValuesAreValid();

        applyUpdatedConfiguration();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getIsOn() {
        // Reads the base boolean state that updateSpeed writes from the speed whenever isModeOnOff
        // is false.
        final Boolean isOn = getBooleanState("isOn");
        logInfo("isOn : {}", isOn);
        return isOn;
    }

    /**
     * A running turbo is only cancelled here, with no revert to the normal speed, because the
     * speed chosen by revertToNormalSpeedOnSwitchOn is sent right after.
     */
    public synchronized void switchOn() {
        logInfo("switchOn()");

        stopTurboInternal();

        // If device is in ON/OFF Mode : Update ONOFF prefix
        // Otherwise, restore the last normal speed (or the current speed, or speed 1)
        if (isModeOnOff) {
            // Sends the on command on the onoff prefix. The speed stored for switch on is neither
            // read nor changed in this branch.
            withDeviceClassObject(OnOff.class, PREFIX_ONOFF, dco -> dco.on());
        } else {
            revertToNormalSpeedOnSwitchOn();
        }
    }

    /**
     * turboOffInternal runs before the off command. With turbo running and a normal speed of 2,
     * the device first receives speed 2 and then 0.
     */
    public synchronized void switchOff() {
        logInfo("switchOff()");

        // Stop turbo
        turboOffInternal();

        // If device is ON/OFF Mode : Update ONOFF prefix
        // Otherwise, Number of position can be either
        // a serie of onoff channel (1 to 6),
        // a percentage (in which case 100 speed options),
        // a single speed ith on/off (in which case one option)
        // of a single speed with percentage (in which case 100 speed options
        // so we will either switch off all channel of all power at 0% according
        // the selectionType
        if (isModeOnOff) {
            withDeviceClassObject(OnOff.class, PREFIX_ONOFF, dco -> dco.off());
        } else {
            // Speed 0 switches every channel off under ONOFF selection, or sends byte 0 under
            // PERCENTAGE selection. Nothing is stored here; normalSpeedAfterTurboEnd becomes 0
            // only when the device reports speed 0 back through updateSpeed.
            setSpeedInternal(0);
        }
    }


    public Integer getSpeed() {
        logDebug("getSpeed() :{}", speed);
        return speed;
    }

    /**
     * The turbo is stopped before updateNormalSpeed runs, because updateNormalSpeed ignores values
     * while isTurboOn is true. Without that order a manual speed set during turbo would not be
     * remembered.
     */
    public synchronized void setSpeed(final int speed) {
        logInfo("setSpeed({})", speed);

        checkInRange(speed, "speed");

        stopTurboInternal();
        // In STEP mode this throws for a speed outside 0..numberOfSpeed before any command is
        // sent. The turbo is then already stopped, but no normal speed is recorded.
        setSpeedInternal(speed);
        updateNormalSpeed(speed);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
        // Dispatch by event: a "state" event on a speedOnOffNStatus prefix sets bit N-1 and
        // restarts the debounce timer. A "sensorByteValue" or "value" event from any prefix is
        // read as a speed number. Everything else goes to the base class. Example: state true on
        // speedOnOff3Status sets bit 2.
        logInfo("handleDeviceEvent: {}, {}, {}, {}", property, itemUid, deviceUid, newValue, oldValue);
        // Special case for speedBooleanArray
        if ((property.equals("state")) && isSpeedOnOffPrefix(prefix)) {
            // prefix is ON/OFF Speed prefix. We deal here with speedOnOff prefixes by updating internal BooleanArray register
            updateSpeedBooleanArray(getPrefixIndexStatus(prefix), (Boolean) newValue);
        } else if (property.equals("sensorByteValue") || property.equals("value")) {
            // the prefix is either speedValue or speedPercentage as speed uid are managed separately
            // updates the speed property
            updateSpeed(((Number) newValue).intValue());
        } else {
            // Other cases are using by super
            super.handleDeviceEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
        }
    }

    private boolean isSpeedOnOffPrefix(String prefix) {
        // Matches only on the start and the end of the name, so "speedOnOff3Status" passes and
        // "speedOnOff3Command" does not.
        return prefix.startsWith(SPEED_ONOFF) && prefix.endsWith(STATUS_SUFFIX);
    }

    /**
     * @return the ventilationMode composed by the couple indicationType and selectionType
     */
    public VentilationMode getVentilationMode() {
        // check if fanlevelSelection and indication properties are set (during property initialisation)
        if (this.fanLevelSelectionType == null || this.fanLevelIndicationType == null) {
            // Returns null while either type is unset, as during property initialization. Callers
            // compare with STEP.equals, so null behaves as non-STEP.
            return null;
        }

        // PERCENTAGE needs selection PERCENTAGE and indication NO_INDICATION or PERCENTAGE. Any
        // other pair, such as selection ONOFF or indication VALUE, gives STEP.
        if (FanSelectionTypeEnum.PERCENTAGE.equals(this.fanLevelSelectionType) &&
                (FanIndicationTypeEnum.NO_INDICATION.equals(this.fanLevelIndicationType) ||
                        FanIndicationTypeEnum.PERCENTAGE.equals(this.fanLevelIndicationType))) {
            return VentilationMode.PERCENTAGE;
        }

        return VentilationMode.STEP;
    }


    @CoverageIgnore(reason = "trivial")
    public synchronized int getTurboSpeed() {
        logDebug("getTurboSpeed() : {}", turboSpeed);
        return turboSpeed;
    }

    /**
     * Requires isTurboEnabled and clamps only from above: with numberOfSpeed 3, a request of 5
     * stores 3. A turbo already running keeps its speed, because turboSpeed is sent only by
     * startTurboInternal.
     */
    public synchronized void setTurboSpeed(int newValue) {
        logInfo("setTurboSpeed({})", newValue);

        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(newValue, "turboSpeed");

        if (!isTurboEnabled) {
            throw new IllegalStateException("Cannot set the turbo speed. Set to true the isTurboEnabled property before.");
        }

        final int valueToSet = Math.min(this.numberOfSpeed, newValue);

        final Integer oldValue = this.turboSpeed;
        this.turboSpeed = valueToSet;
        propertyChanged("turboSpeed", this.turboSpeed, oldValue);
    }

    /**
     * Stopping first makes a second turboOn a restart. The flag is cleared and the old timer
     * removed, so startTurboInternal sends turboSpeed again and schedules a fresh full
     * turboDuration. The normal speeds are not touched.
     */
    public synchronized void turboOn() {
        logInfo("turnOnTurboBoost()");
        if (!isTurboEnabled) {
            throw new IllegalStateException("Cannot turn on the turbo. Set to true the isTurboEnabled property before.");
        }

        stopTurboInternal();
        startTurboInternal();
    }

    public synchronized void turboOff() {
        logInfo("turnOffTurboBoost()");
        if (!isTurboEnabled) {
            throw new IllegalStateException("Cannot turn off the turbo. Set to true the isTurboEnabled property before.");
        }

        turboOffInternal();
    }

    /**
     * Shared by turboOff, switchOff and the turbo timer event. It does nothing when turbo is off,
     * so switchOff sends no extra speed in that case.
     */
    private synchronized void turboOffInternal() {
        if (isTurboOn) {
            stopTurboInternal();
            revertToNormalSpeedAfterTurboEnd();
        }
    }

    private void revertToNormalSpeedAfterTurboEnd() {
        Integer normalSpeed = getNormalSpeedAfterTurboEnd();
        // Null when no speed was recorded while turbo was off. Then nothing is sent and the device
        // stays at the turbo speed.
        if (normalSpeed != null) {
            setSpeedInternal(normalSpeed.intValue());
        }
    }

    /**
     * Priority order: the stored switch-on speed if positive, else the current speed if positive,
     * else 1. Example: stored null and speed 0 sends speed 1.
     */
    private void revertToNormalSpeedOnSwitchOn() {
        int internalSpeed = 1;
        Integer normalSpeed = getNormalSpeedOnSwitchOn();
        if (normalSpeed != null && normalSpeed.intValue() > 0) {
            internalSpeed = normalSpeed.intValue();
        } else if (speed != null && speed.intValue() > 0) {
            internalSpeed = speed.intValue();
        }

        setSpeedInternal(internalSpeed);
    }

    @CoverageIgnore(reason = "trivial")
    public synchronized boolean getIsTurboEnabled() {
        logDebug("getIsTurboEnabled(): {}", isTurboEnabled);
        return isTurboEnabled;
    }

    public synchronized void setIsTurboEnabled(boolean newValue) {
        logInfo("setIsTurboEnabled({})", newValue);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();

        // Any running turbo is stopped before the flag changes, without reverting the speed. The
        // device keeps the turbo speed until another speed is sent.
        this.stopTurboInternal();
        updateIsTurboEnabled(newValue);
    }

    private synchronized void updateIsTurboEnabled(boolean newValue) {
        final boolean oldValue = this.isTurboEnabled;
        this.isTurboEnabled = newValue;
        fireUpdatedValue("isTurboEnabled", isTurboEnabled, oldValue);
    }

    @CoverageIgnore(reason = "trivial")
    public int getTurboDuration() {
        logDebug("getTurboDuration(): {}", turboDuration);
        return turboDuration;
    }

    /**
     * The new duration takes effect at the next turbo start, because startTurboTimer reads it only
     * then.
     */
    public void setTurboDuration(int newValue) {
        logInfo("setTurboDuration({})", newValue);

        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(newValue, "turboDuration");

        final int oldValue = turboDuration;
        this.turboDuration = newValue;
        fireUpdatedValue("turboDuration", this.turboDuration, oldValue);
    }


    //
    // EVENTS HANDLERS
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void timer(final int event) {
        // The event codes match those registered in startSpeedPropertyUpdatedTimer and
        // startTurboTimer; any other code is passed to the base class.
        logInfo("timer({})", event);
        // 10005: speed update event, 10004: turbo end event
        if (event == 10005) {
            // Speed is derived from the highest set bit: previousSetBit(6) searches down from
            // index 6, so with channels 1 and 3 on it returns 2 and speed becomes 3. With no bit
            // set it returns -1, which gives speed 0.
            recalSpeedFromSpeedBooleanArray();
        } else if (event == 10004) {
            // When the turbo duration ends, the speed recorded before the turbo is restored.
            turboOffInternal();
        } else {
            super.timer(event);
        }
    }

    /**
     * Select the biggest value/speed of speedBooleanArrayRegister
     * and update the speed value
     */
    private void recalSpeedFromSpeedBooleanArray() {
        // Find the maximum speed set to true
        int maxSpeedSet = speedBitSet.previousSetBit(6);

        // Update the speed property
        updateSpeed(maxSpeedSet + 1);
    }


    //
    // OTHERS METHODS
    //

    @CoverageIgnore(reason = "trivial")
    public synchronized boolean getIsTurboOn() {
        // Also read by updateNormalSpeed to decide whether a speed is stored as normal.
        logInfo("isTurboOn() {}", isTurboOn);
        return isTurboOn;
    }


    /**
     * Each channel change restarts the 200 ms window, so several channels changing together lead
     * to one speed recalculation instead of one per event.
     */
    private void updateSpeedBooleanArray(final int prefixIndex, final boolean newValue) {
        // Update speedBooleanArray
        initSpeedBitSet();
        // Channel n is stored at bit n-1, as given by getPrefixIndexStatus.
        speedBitSet.set(prefixIndex, newValue);

        // Initialize timer to compute new speed
        restartUpdateSpeedTimerBasedOnSpeedBooleanArray();
    }

    private void initSpeedBitSet() {
        if (speedBitSet == null) {
            // The size of 6 is only an initial capacity. The 10005 timer is scheduled in this
            // class only after this point, so recalSpeedFromSpeedBooleanArray reads an existing
            // set.
            speedBitSet = new BitSet(MAX_NUMBER_OF_SPEED_STEP_MODE);
        }
    }

    /**
     * Removing before adding keeps a single pending speed timer and pushes its expiry back by 200
     * ms.
     */
    private void restartUpdateSpeedTimerBasedOnSpeedBooleanArray() {
        // remove previous timer
        stopSpeedPropertyUpdatedTimer();
        // initialize timer
        startSpeedPropertyUpdatedTimer();
    }

    /**
     * Get prefix index status
     *
     * @param prefix speedOnOffXStatus
     * @return x -1
     */
    private int getPrefixIndexStatus(String prefix) {
        // Maps speedOnOffNStatus for N from 1 to 6 to N-1; any other string gives -1.
        int index = -1;

        switch (prefix) {
            case PREFIX_SPEED_ONOFF_1_STATUS:
                index = 0;
                break;
            case PREFIX_SPEED_ONOFF_2_STATUS:
                index = 1;
                break;
            case PREFIX_SPEED_ONOFF_3_STATUS:
                index = 2;
                break;
            case PREFIX_SPEED_ONOFF_4_STATUS:
                index = 3;
                break;
            case PREFIX_SPEED_ONOFF_5_STATUS:
                index = 4;
                break;
            case PREFIX_SPEED_ONOFF_6_STATUS:
                index = 5;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * @param fanLevel into Step mode
     * @return fanLevel into percentage mode according the speedNumber
     * We assume that Perentage = 0..100 and fanlevel <= speedNumber
     */
    private int convertFanLevelToPercentage(int fanLevel) {
        // The float division avoids integer truncation to 0. Examples: level 3 of 4 gives 75;
        // level 1 of 3 gives 33.33, rounded to 33; level 2 of 3 gives 66.67, rounded to 67.
        final float result = ((float) fanLevel / numberOfSpeed) * 100;
        return Math.round(result);
    }

    /**
     * Update speed value at new value
     *
     * @param newValue
     *            new value
     */
    private void updateSpeed(int newValue) {
        // Clamps to 0..numberOfSpeed. With numberOfSpeed 3 a reported 75 becomes 3, and a negative
        // value becomes 0. In percentage mode the bound is 100, so 75 stays 75.
        int newSpeedValue = Math.max(0, Math.min(newValue, this.numberOfSpeed));

        logInfo("updateSpeed: {} => {}", newValue, newSpeedValue);
        // Updates speed value
        Integer oldValue = speed;

        this.speed = newSpeedValue;
        fireUpdatedValue("speed", this.speed, oldValue);

        // Generate isOn value if device is not in ON/OFF mode
        if (!isModeOnOff) {
            // Outside on/off mode, isOn means a speed above 0.
            updateBooleanState(this.speed.intValue() > 0, "isOn");
        }

        // The clamped value is passed on here. If turbo is off, a reported value above
        // numberOfSpeed is stored as the normal speed capped at numberOfSpeed.
        updateNormalSpeed(newSpeedValue);
    }


    /**
     * Adds both timers registered by this class to the base clean-up, so no speed or turbo
     * callback stays registered after unregistering.
     */
    @Override
    protected void stopAllTimersOnUnregister() {
        // Stop timers
        super.stopAllTimersOnUnregister();
        stopSpeedPropertyUpdatedTimer();
        stopTurboTimer();
    }


    private void startTurboTimer() {
        logInfo("startTurboTimer()");
        final Timer timer = getTimer();
        if (timer != null) {
            // The duration is in milliseconds, so 60 seconds gives 60000 ms, and expiry delivers
            // event 10004 to timer(). If no Timer is found, only an error is logged and the turbo
            // stays on until something else stops it.
            timer.addNotifyListener(this, 5, 0, (turboDuration * SECONDS_MILLIS_FACTOR), 10004);
        } else {
            logError("Timer reference is null. Ventilation device [{}] cannot automatically 'stopTimerTurbo'. " + LOG_TIMER_NOT_FOUND, getUID());
        }
    }

    private void stopTurboTimer() {
        logInfo("stopTurboTimer()");
        final Timer timer = getTimer();
        if (timer != null) {
            // Removes only this device's turbo listener, keyed by the same event code.
            timer.removeListener(this, 10004);
        } else {
            logWarn("Timer reference is null. Ventilation device [{}] cannot stop existing timer. " + LOG_TIMER_NOT_FOUND, getUID());
        }
    }

    /**
     * In STEP mode the speed is checked against 0..numberOfSpeed before any command is sent. ONOFF
     * selection drives individual channels, PERCENTAGE selection sends one byte, and any other
     * selection type sends no command.
     */
    private synchronized void setSpeedInternal(final int speed) {
        VentilationMode ventilationMode = this.getVentilationMode();
        if(VentilationMode.STEP.equals(ventilationMode)) {
            ensureSpeedCommandIsValidThrowExceptionIfInvalid(speed);
        }

        // Needs fanLevelSelectionType to be non-null, which initializeDeviceFields ensures by
        // setting a default.
        if (fanLevelSelectionType.equals(FanSelectionTypeEnum.ONOFF)) {
            // Switch off all others channels
            switchOffAllChannels();

            // Switch on the right channel if any speed
            if (speed > 0) {
                // Example: speed 2 first sets every channel to false, then sets speedOnOff2Command
                // to true, so at most one channel is on.
                withDeviceClassObject(BooleanCommand.class, getOnOffPrefixForSpeedCommand(speed), dco -> dco.setValue(true));
            }
        } else if (fanLevelSelectionType.equals(FanSelectionTypeEnum.PERCENTAGE)) {
            int desiredSpeed;
            // Sent speed expressed in percentage. If the mode is step, we need to convert lvl to percentage value
            if (VentilationMode.STEP.equals(ventilationMode)) {
                // STEP levels are scaled to a percentage: level 2 of 4 is sent as 50.
                desiredSpeed = convertFanLevelToPercentage(speed);
            } else {
                desiredSpeed = speed;
            }
            // The value is sent as a byte; percentages 0..100 fit within its range.
            withDeviceClassObject(ByteCommand.class, PREFIX_SPEED_PERCENTAGE_COMMAND, dco -> dco.setValue((byte) desiredSpeed));
        }
    }

    private void ensureSpeedCommandIsValidThrowExceptionIfInvalid(int speed) {
        // Example with numberOfSpeed 3: speed 4 or -1 throws, and 0 to 3 are accepted, where 0
        // means off.
        if ((speed > numberOfSpeed) || (speed < 0)) {
            throw new IllegalArgumentException(String.format("Invalid speed number, only accept between %1$d and %2$d", 0, numberOfSpeed));
        }
    }

    // Switch off all others channels
    private void switchOffAllChannels() {
        // Covers channels 1 to numberOfSpeed only; channels above the configured count are not
        // commanded.
        for (int speedToSwitchOff = 0; speedToSwitchOff < numberOfSpeed; speedToSwitchOff++) {
            withDeviceClassObject(BooleanCommand.class, getOnOffPrefixForSpeedCommand(speedToSwitchOff + 1), dco -> dco.setValue(false));
        }
    }

    /**
     * Speeds 1 to 6 map to speedOnOffNCommand; any other value returns null.
     */
    private String getOnOffPrefixForSpeedCommand(int speedValue) {
        String prefix = null;
        switch (speedValue) {
            case 1:
                prefix = PREFIX_SPEED_ONOFF_1_COMMAND;
                break;
            case 2:
                prefix = PREFIX_SPEED_ONOFF_2_COMMAND;
                break;
            case 3:
                prefix = PREFIX_SPEED_ONOFF_3_COMMAND;
                break;
            case 4:
                prefix = PREFIX_SPEED_ONOFF_4_COMMAND;
                break;
            case 5:
                prefix = PREFIX_SPEED_ONOFF_5_COMMAND;
                break;
            case 6:
                prefix = PREFIX_SPEED_ONOFF_6_COMMAND;
                break;
            default:
                break;
        }
        return prefix;
    }

    private synchronized void setIsTurboOnInternal(final boolean newValue) {
        final Boolean oldValue = isTurboOn;
        this.isTurboOn = newValue;
        fireUpdatedValue("isTurboOn", this.isTurboOn, oldValue);
    }

    /**
     * Does nothing if turbo is already on, which is why turboOn stops the turbo first.
     */
    private synchronized void startTurboInternal() {
        if (!isTurboOn) {
            setIsTurboOnInternal(true);
            // The turbo speed goes through the same path as a normal speed, so in STEP mode it is
            // checked against numberOfSpeed and scaled for percentage selection.
            setSpeedInternal(this.turboSpeed);
            startTurboTimer();
        }
    }

    /**
     * Clears only the timer and the flag. Restoring the normal speed is left to callers such as
     * turboOffInternal.
     */
    private synchronized void stopTurboInternal() {
        if (isTurboOn) {
            this.stopTurboTimer();
            this.setIsTurboOnInternal(false);
        }
    }

    /*
     * Start timer break of 200 ms to ensure the server has updated all state
     * after a datapoint changed state (reading the others)
     */
    private void startSpeedPropertyUpdatedTimer() {
        final Timer timer = getTimer();
        if (timer != null) {
            // The 200 ms delay gives the other channel statuses time to arrive before the speed is
            // derived. Expiry delivers event 10005.
            timer.addNotifyListener(this, 5, 0, PERIOD_TIMER_BEFORE_PROPERTY_CHANGE, 10005);
        } else {
            logError("Timer reference is null. Ventilation device [{}] cannot update speed 'speed' value. " + LOG_TIMER_NOT_FOUND, getUID());
        }

    }

    private void stopSpeedPropertyUpdatedTimer() {
        final Timer timer = getTimer();
        if (timer != null) {
            timer.removeListener(this, 10005);
        } else {
            logError("Timer reference is null. Ventilation device [{}] cannot update speed 'speed' value. " + LOG_TIMER_NOT_FOUND, getUID());
        }
    }

    /**
     * Nothing is recorded during turbo, so the turbo speed never replaces the normal speeds. A 0
     * updates only the after-turbo value: speed 3 followed by 0 stores after-turbo 0 and switch-on
     * 3, so a later switchOn sends 3.
     */
    private void updateNormalSpeed(int newValue) {
        if (!getIsTurboOn()) {
            setNormalSpeedAfterTurboEnd(newValue);
            if (newValue > 0) {
                setNormalSpeedOnSwitchOn(newValue);
            }
        }
    }

    /**
     * These accessors are synchronized so reads and writes of the stored normal speeds use the
     * instance lock.
     */
    private synchronized Integer getNormalSpeedAfterTurboEnd() {
        return normalSpeedAfterTurboEnd;
    }

    private synchronized void setNormalSpeedAfterTurboEnd(final Integer value) {
        this.normalSpeedAfterTurboEnd = value;
    }

    private synchronized Integer getNormalSpeedOnSwitchOn() {
        return normalSpeedOnSwitchOn;
    }

    private synchronized void setNormalSpeedOnSwitchOn(final Integer value) {
        this.normalSpeedOnSwitchOn = value;
    }


    public boolean isIndicationTypePercentageMode() {
        return FanIndicationTypeEnum.PERCENTAGE.equals(fanLevelIndicationType);
    }


    public boolean isSelectionTypePercentageMode() {
        return FanSelectionTypeEnum.PERCENTAGE.equals(fanLevelSelectionType);
    }


    /**
     * Each of these predicates compares a single stored type with the named enum constant, so a
     * null type gives false.
     */
    public boolean isIndicationTypeOnOffMode() {
        return FanIndicationTypeEnum.ONOFF.equals(fanLevelIndicationType);
    }


    public boolean isSelectionTypeOnOffMode() {
        return FanSelectionTypeEnum.ONOFF.equals(fanLevelSelectionType);
    }


    public boolean isIndicationTypeValueMode() {
        return FanIndicationTypeEnum.VALUE.equals(fanLevelIndicationType);
    }


    /**
     * Each AtLeastN check combines the on/off type with numberOfSpeed >= N. Example: ONOFF
     * selection with numberOfSpeed 4 makes the checks for 1 to 4 true and for 5 and 6 false.
     */
    public boolean isSelectionTypeOnOffModeAndAtLeast1Speed() {
        return isSelectionTypeOnOffModeAndNumberOfSpeedOver(1);
    }


    public boolean isIndicationTypeOnOffModeAndAtLeast1Speed() {
        return isIndicationTypeOnOffModeAndNumberOfSpeedOver(1);
    }


    public boolean isSelectionTypeOnOffModeAndAtLeast2Speed() {
        return isSelectionTypeOnOffModeAndNumberOfSpeedOver(2);
    }


    public boolean isIndicationTypeOnOffModeAndAtLeast2Speed() {
        return isIndicationTypeOnOffModeAndNumberOfSpeedOver(2);
    }


    public boolean isSelectionTypeOnOffModeAndAtLeast3Speed() {
        return isSelectionTypeOnOffModeAndNumberOfSpeedOver(3);
    }


    public boolean isIndicationTypeOnOffModeAndAtLeast3Speed() {
        return isIndicationTypeOnOffModeAndNumberOfSpeedOver(3);
    }


    public boolean isSelectionTypeOnOffModeAndAtLeast4Speed() {
        return isSelectionTypeOnOffModeAndNumberOfSpeedOver(4);
    }


    public boolean isIndicationTypeOnOffModeAndAtLeast4Speed() {
        return isIndicationTypeOnOffModeAndNumberOfSpeedOver(4);
    }


    public boolean isSelectionTypeOnOffModeAndAtLeast5Speed() {
        return isSelectionTypeOnOffModeAndNumberOfSpeedOver(5);
    }

    public boolean isIndicationTypeOnOffModeAndAtLeast5Speed() {
        return isIndicationTypeOnOffModeAndNumberOfSpeedOver(5);
    }


    public boolean isSelectionTypeOnOffModeAndAtLeast6Speed() {
        return isSelectionTypeOnOffModeAndNumberOfSpeedOver(6);
    }

    public boolean isIndicationTypeOnOffModeAndAtLeast6Speed() {
        return isIndicationTypeOnOffModeAndNumberOfSpeedOver(6);
    }

    /**
     * @param minNumberOfSpeed minimum of speed
     * @return true if the mode Indication is activated and numberOfSpeed >= minNumberOfSpeed
     */
    private boolean isIndicationTypeOnOffModeAndNumberOfSpeedOver(final int minNumberOfSpeed) {
        return isIndicationTypeOnOffMode() && numberOfSpeed >= minNumberOfSpeed;
    }

    /**
     * @param minNumberOfSpeed minimum of speed
     * @return true if the mode Selection is activated and numberOfSpeed >= minNumberOfSpeed
     */
    private boolean isSelectionTypeOnOffModeAndNumberOfSpeedOver(final int minNumberOfSpeed) {
        return isSelectionTypeOnOffMode() && (numberOfSpeed >= minNumberOfSpeed);
    }


    //
    // UPGRADE VERSION
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
        // Each case applies exactly one step of key renaming. Versions other than 1 to 3 go to the
        // base class.
        switch (toVersion) {
            case 1:
                upgradeToVersion1();
                break;
            case 2:
                upgradeToVersion2();
                break;
            case 3:
                upgradeToVersion3();
                break;
            default:
                super.upgradeVersion(toVersion);
        }
    }


    private void upgradeToVersion1() {
        // Upgrade ref: speed_onoff.dp_speed_x_at_y => speed_onoff_x.dp_at_y
        // example:
        //    speed_onoff.dp_speed_2_activate.Semaphore => speed_onoff_2.dp_activate.Semaphore
        //    speed_onoff.dp_speed_1_status.Semaphore => speed_onoff_1.dp_status.Semaphore
        upgradeConfigurationKeyName("speed_onoff\\.dp_speed_(\\d)_(activate|status)\\..+", (matcher, key) -> {
            // group(1) is a single digit, so only speeds 0 to 9 are matched.
            int speedIndex = Integer.parseInt(matcher.group(1));
            key = key.replace("speed_onoff", PREFIX_SPEED_ONOFF_BASE_OLD + speedIndex);
            key = key.replace("dp_speed_" + speedIndex + "_", "dp_");
            return key;
        });
    }

    private void upgradeToVersion2() {
        // Upgrade ref: speed_onoff_x.dp_at_y => speedOnOffXAtY.dp_at.y
        // example:
        //    speed_onoff_2.dp_activate.Semaphore => speedOnOff2Command.dp_command.Semaphore
        //    speed_onoff_1.dp_status.Semaphore => speedOnOff1Status.dp_status.Semaphore

        upgradeConfigurationKeyName("speed_onoff_(\\d)\\.dp_(activate|status)\\.(.+)", (matcher, key) -> {
            int speedIndex = Integer.parseInt(matcher.group(1));
            // Only "activate" changes: speed_onoff_2.dp_activate.Semaphore becomes
            // speedOnOff2Command.dp_command.Semaphore, while "status" stays as it is.
            String commandOrStatus = matcher.group(2).replace(ACTIVATE, COMMAND);
            String suffix = matcher.group(3);

            return SPEED_ONOFF + speedIndex + capitalize(commandOrStatus) + ".dp_" + commandOrStatus + "." + suffix;
        });


        // Upgrade ref: speed_percentage.dp_at_y => speedPercentageAtY.dp_at.y
        // example:
        //  speed_percentage.dp_level.Mode => speedPercentageCommand.dp_command.Mode

        upgradeConfigurationKeyName("speed_percentage\\.dp_(level|status)\\.(.+)", (matcher, key) -> {
            // "level" becomes "command": speed_percentage.dp_level.Mode becomes
            // speedPercentageCommand.dp_command.Mode.
            String commandOrStatus = matcher.group(1).replace(LEVEL, COMMAND);
            String suffix = matcher.group(2);

            return SPEED_PERCENTAGE + capitalize(commandOrStatus) + ".dp_" + commandOrStatus + "." + suffix;
        });

        upgradeConfigurationKeyName("speed_value\\.dp_value\\.(.+)", (matcher, key) -> {
            String suffix = matcher.group(1);
            // Renames only the prefix: speed_value.dp_value.X becomes speedValue.dp_value.X.
            return SPEED_VALUE + ".dp_value." + suffix;
        });
    }

    private static String capitalize(String s) {
        // Needs a non-empty string; the regex groups passed in are always whole words, for example
        // "command" becomes "Command".
        return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
    }

    private void upgradeToVersion3() {
        // Upgrade ref: speed_onoff_x_at.dp_y => speedOnOffXAtY.dp_y.ref
        // example:
        //  speed_onoff_1_command.dp_activate.ref
        //     => speedOnOff1Command.dp_command.ref
        //  speed_onoff_2_status.dp_status.ref
        //     => speedOnOff2Status.dp_status.ref
        upgradeConfigurationKeyName("speed_onoff_(\\d)_(command|status)\\.dp_(command|activate|status)\\.(.+)", (matcher, key) -> {
            int speedIndex = Integer.parseInt(matcher.group(1));
            String commandOrStatus = matcher.group(2);
            // The prefix word and the datapoint word are taken from separate groups, so the prefix
            // keeps command or status while a datapoint "activate" becomes "command".
            String dpCommandOrStatus = matcher.group(3).replace(ACTIVATE, COMMAND);
            String suffix = matcher.group(4);

            return SPEED_ONOFF + speedIndex + capitalize(commandOrStatus) + ".dp_" + dpCommandOrStatus + "." + suffix;
        });

        // Upgrade ref: speed_percentage_at.dp_y => speedPercentageAtY.dp_y.ref
        // example:
        //  speed_percentage_command.dp_level.ref
        //     => speedPercentageCommand.dp_command.ref
        //  speed_percentage_status.dp_status.ref
        //     => speedPercentageStatus.dp_status.ref
        upgradeConfigurationKeyName("speed_percentage_(command|status)\\.dp_(command|level|status)\\.(.+)", (matcher, key) -> {
            String commandOrStatus = matcher.group(1);
            // A datapoint "level" becomes "command", and the command or status prefix word is kept
            // and capitalized.
            String dpCommandOrStatus = matcher.group(2).replace(LEVEL, COMMAND);
            String suffix = matcher.group(3);

            return SPEED_PERCENTAGE + capitalize(commandOrStatus) + ".dp_" + dpCommandOrStatus + "." + suffix;
        });

        // Upgrade ref: speed_value.dp_value.ref
        // example:
        //  speed_value.dp_value.ref
        //    => speedValue.dp_value.ref

        upgradeConfigurationKeyName("speed_value\\.dp_value\\.(.+)", (matcher, key) -> {
            String suffix = matcher.group(1);
            return SPEED_VALUE + ".dp_value." + suffix;
        });
    }


}
