/*
 * Wraps one light object from the Philips Hue library so callers can read cached light properties
 * and ask the bridge for changes. The constructor reads the light's capabilities and last known
 * state once; after that, the cached fields change only in updateLight. Each setter checks
 * preconditions, builds a PHLightState holding just the changed fields, and sends it through the
 * bridge with the bridge's light listener. No setter changes a cached field; the new value shows
 * up when the bridge's report reaches updateLight, which posts one property-changed event per
 * changed field. A SELECT or LONG_SELECT alert starts a timer task, and a NONE alert cancels it.
 */
package com.zalnoren.mbs.impl.services.philipshue;

import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.zalnoren.mbs.impl.services.philipshue.tasks.SetNoneLightAlertTask;
import com.zalnoren.mbs.impl.services.philipshue.utils.HueLibraryConverter;
import com.zalnoren.mbs.impl.services.philipshue.utils.HueUtils;
import com.zalnoren.mbs.services.philipshue.HSB;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HueLightImpl extends HueDeviceImpl implements PhilipsHueLight {

    private static final Logger LOG = LoggerFactory.getLogger(HueLightImpl.class);

    // initial value of properties that the light does not support
    private static final int OUT_OF_RANGE_INT_VALUE = -1;

    // when set, brightness, color, color temperature and effect can only be changed while the light is on
    private static final Boolean IS_VALIDATE_ON = false;

    /**
     * Supplies phBridge for sending updates, eventManager for change events, and the MAC address
     * attached to every event.
     */
    private HueBridgeImpl hueBridgeImpl;
    /**
     * The library light passed to every updateLightState call, so requests target this device.
     */
    public PHLight phLight;
    /**
     * Kept so updateLight can return early when a report matches it; it is replaced at the end of
     * each updateLight call that gets past that check.
     */
    private PHLightState lastKnownState; // contains all capabilities & properties
    /**
     * Set once in the constructor. They decide which getters and setters throw, and which fields
     * updateLight refreshes.
     */
    boolean isBrightnessSupported, isColorSupported, isColorTemperatureSupported;

    // tracked properties
    private LightType lightType;
    private State state;

    /**
     * Stays null when color is unsupported. getHsb throws before reading it, and updateLight only
     * touches it when isColorSupported is true.
     */
    private HSB hsb;
    /**
     * Holds -1 (OUT_OF_RANGE_INT_VALUE) when dimming is unsupported; the same applies to
     * colorTemperature.
     */
    private int brightness;
    private int colorTemperature;

    private LightAlert lightAlert;
    private LightEffect lightEffect;

    /**
     * At most one pending task at a time; setNoneLightAlertTask cancels the old one before
     * replacing it, and a reported NONE alert cancels and clears it.
     */
    private SetNoneLightAlertTask setNoneLightAlertTask;

    private String model;
    private String version;
    private String manufacturer;

    public HueLightImpl(PHLight phLight, HueBridgeImpl hueBridgeImpl) {
        // Passes OFFLINE to the superclass only as a starting value; the real status is computed
        // from the last known state a few lines below.
        super(PhilipsHueDevice.Type.LIGHT, phLight.getName(), phLight.getIdentifier(), PhilipsHueDevice.Status.OFFLINE);
        this.phLight = phLight;
        this.hueBridgeImpl = hueBridgeImpl;
        LOG.debug(
                "[HueLightImpl][Constructor] Constructor with parameters is called, lightId: {}, phLight: {}, hueBridge_MacAddress: {}",
                phLight.getIdentifier(), HueUtils.toStringPHLight(phLight), hueBridgeImpl.getMacAddress());
        // Maps by enum name, so a library light type with no same-named LightType constant makes
        // valueOf throw IllegalArgumentException.
        this.lightType = LightType.valueOf(phLight.getLightType().name());

        isBrightnessSupported = phLight.supportsBrightness();
        isColorSupported = phLight.supportsColor();
        isColorTemperatureSupported = phLight.supportsCT();

        this.model = phLight.getModelNumber();
        this.version = phLight.getVersionNumber();
        this.manufacturer = phLight.getManufacturerName();

        // Builds a separate PHLightState from the library's state, so the cache is compared
        // against what was read here, not against a later state object.
        lastKnownState = new PHLightState(phLight.getLastKnownLightState());
        super.status = HueUtils.calculateStatus(lastKnownState);
        this.state = HueUtils.calculateState(lastKnownState);

        if (lastKnownState != null) {

            // set initial values of supported properties
            int hue = isColorSupported ? lastKnownState.getHue() : OUT_OF_RANGE_INT_VALUE;
            // Brightness must be assigned before the HSB below is built, because the HSB uses
            // this.brightness. Example: a light with color but no dimming gets HSB(hue,
            // saturation, -1).
            int saturation = isColorSupported ? lastKnownState.getSaturation() : OUT_OF_RANGE_INT_VALUE;
            this.brightness = isBrightnessSupported ? lastKnownState.getBrightness() : OUT_OF_RANGE_INT_VALUE;
            this.hsb = isColorSupported ? new HSB(hue, saturation, brightness) : null;
            this.colorTemperature =
                    isColorTemperatureSupported ? lastKnownState.getCt() : OUT_OF_RANGE_INT_VALUE;

            this.lightAlert = HueLibraryConverter.convertLib2AppLightAlert(lastKnownState.getAlertMode());
            this.lightEffect =
                    HueLibraryConverter.convertLib2AppLightEffect(lastKnownState.getEffectMode());
        }
    }

    /**
     * IS_VALIDATE_ON is false, so the && stops before state is read and this method never throws
     * as configured.
     */
    private void validateOnState() throws PhilipsHueException {
        if (IS_VALIDATE_ON && !state.equals(State.ON)) {
            throw new PhilipsHueException("Light is not turned on.");
        }
    }

    public synchronized State getState() {
        LOG.debug("[HueLightImpl][getState] lightId:{}, state: {}", id, state);
        return state;
    }

    /**
     * The online check runs before the null check, so an offline light fails with a
     * PhilipsHueException even when newState is null.
     */
    public synchronized void setState(State newState) throws PhilipsHueException {
        LOG.debug("[HueLightImpl][setState] lightId:{}, currentState: {}, newState: {}", id, state, newState);

        // validate initial conditions
        validateOnlineStatus();

        if (newState == null) {
            LOG.error("[HueLightImpl][setState] Skip setting state of light with id: {}. Reason: input 'NULL' value.",
                    id);
            throw new IllegalArgumentException("Incorrect input argument 'state'. It can not be NULL.");
        }

        // start setting NEW value
        PHLightState phLightState = new PHLightState();
        // Any value other than ON, including OFF, sends on=false.
        phLightState.setOn(newState == State.ON);
        // The cached state field stays unchanged here; it only moves when updateLight receives the
        // bridge's report.
        hueBridgeImpl.phBridge.updateLightState(phLight, phLightState, hueBridgeImpl.getLightListener());
    }

    public synchronized LightType getLightType() {
        return lightType;
    }

    public synchronized String getManufacturer() {
        return manufacturer;
    }

    public synchronized String getModel() {
        return model;
    }

    public synchronized String getVersion() {
        return version;
    }

    public synchronized boolean isBrightnessSupported() {
        return isBrightnessSupported;
    }

    public synchronized boolean isColorSupported() {
        return isColorSupported;
    }

    public synchronized boolean isColorTemperatureSupported() {
        return isColorTemperatureSupported;
    }

    /**
     * Returns the value cached by the constructor or the last updateLight; the bridge is not
     * queried.
     */
    public synchronized int getBrightness() throws PhilipsHueException {
        if (!isBrightnessSupported) {
            throw new PhilipsHueException("Device does not support 'brightness' feature.");
        }
        LOG.debug("[HueLightImpl][getBrightness] lightId: {}, brightness: {}", id, brightness);
        return brightness;
    }

    /**
     * Checks run in order: online, then on-state, then capability. No range check is done here, so
     * the value goes to the library as given.
     */
    public synchronized void setBrightness(int newBrightness) throws PhilipsHueException {
        LOG.debug("[HueLightImpl][setBrightness] lightId:{}, currBrightness: {}, newBrightness: {}", id, brightness,
                newBrightness);

        // validate initial conditions
        validateOnlineStatus();
        validateOnState();

        // validate capability support
        if (!isBrightnessSupported) {
            throw new PhilipsHueException("Failed to set brightness of light with Id: " + id
                                          + ". Reason: Device does not support 'brightness'(dimming) feature.");
        }

        PHLightState phLightState = new PHLightState();
        phLightState.setBrightness(new Integer(newBrightness), true);
        hueBridgeImpl.phBridge.updateLightState(phLight, phLightState, hueBridgeImpl.getLightListener());
    }

    public synchronized HSB getHsb() throws PhilipsHueException {
        if (!isColorSupported) {
            throw new PhilipsHueException("Light with Id: " + id + " does not support 'color' feature.");
        }
        // The capability check above keeps hsb.toString() from running on the null hsb of a light
        // without color.
        LOG.debug("[HueLightImpl][getHsb] lightId: {}, HSB: {}", id, hsb.toString());
        return hsb;
    }

    /**
     * A null newHSB passes validation and then throws NullPointerException at getHue; the debug
     * log before that accepts null.
     */
    public synchronized void setHsb(HSB newHSB) throws PhilipsHueException {
        LOG.debug("[HueLightImpl][setHsb] lightId:{}, currentHSB: {}, newHSB: {}", id, hsb, newHSB);

        // validate initial conditions
        validateOnlineStatus();
        validateOnState();

        // validate capability support
        if (!isColorSupported) {
            throw new PhilipsHueException("Failed to set color of light with Id: " + id
                                          + ". Reason: Device does not support 'color' feature.");
        }

        // start setting NEW values
        PHLightState phLightState = new PHLightState();
        // The request sets the hue/saturation color mode along with all three HSB values, and
        // brightness is sent as part of the color change.
        phLightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION);
        phLightState.setHue(newHSB.getHue(), true);
        phLightState.setSaturation(new Integer(newHSB.getSaturation()), true);
        phLightState.setBrightness(new Integer(newHSB.getBrightness()), true);
        hueBridgeImpl.phBridge.updateLightState(phLight, phLightState, hueBridgeImpl.getLightListener());
    }

    public synchronized int getColorTemperature() throws PhilipsHueException {
        if (!isColorTemperatureSupported) {
            throw new PhilipsHueException("Light with Id: " + id + " does not support 'color temperature' feature.");
        }
        LOG.debug("[HueLightImpl][getColorTemperature] lightId: {}, colorTemperature: {}", id, colorTemperature);
        return colorTemperature;
    }

    public synchronized void setColorTemperature(int newColorTemperature) throws PhilipsHueException {
        LOG.debug("[HueLightImpl][setColorTemperature] lightId:{}, currentColorTemp: {}, newColorTemp: {}", id,
                colorTemperature, newColorTemperature);

        // validate initial conditions
        validateOnlineStatus();
        validateOnState();

        // validate capability support
        if (!isColorTemperatureSupported) {
            throw new PhilipsHueException("Failed to set color temperature of light with Id: " + id
                                          + ". Reason: Device does not support 'color temperature' feature.");
        }

        // start setting NEW value
        PHLightState phLightState = new PHLightState();
        // Selects the color-temperature mode together with the ct value; no range check is done on
        // newColorTemperature.
        phLightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT);
        phLightState.setCt(newColorTemperature);
        hueBridgeImpl.phBridge.updateLightState(phLight, phLightState, hueBridgeImpl.getLightListener());
    }

    public synchronized LightAlert getLightAlert() {
        LOG.debug("[HueLightImpl][getLightAlert] lightId: {}, lightAlert: {}", id, lightAlert);
        return lightAlert;
    }

    @Override
    public synchronized void setLightAlert(LightAlert newAlert) throws PhilipsHueException {
        LOG.debug("[HueLightImpl][setLightAlert] lightId:{}, currentAlert: {}, newAlert: {}", id, lightAlert,
                newAlert);

        validateOnlineStatus();
        PHLight.PHLightAlertMode phAlertMode = HueLibraryConverter.convertApp2LibLightAlert(newAlert);
        // A null conversion result, from a null or unmapped alert, is rejected before any request
        // is sent.
        if (phAlertMode == null) {
            LOG.error("[HueLightImpl][setNewLightAlertValue] Failed setting lightAlert of light with Id: " + id);
            throw new PhilipsHueException(
                    "Null or unsupported light alert value by Philips Hue Java Library, lightAlert: " + newAlert);
        }

        PHLightState phLightState = new PHLightState();
        phLightState.setAlertMode(phAlertMode);
        hueBridgeImpl.phBridge.updateLightState(phLight, phLightState, hueBridgeImpl.getLightListener());

    }

    public synchronized LightEffect getLightEffect() {
        LOG.debug("[HueLightImpl][getLightEffect] lightId: {}, lightEffect: {}", id, lightEffect);
        return this.lightEffect;
    }

    public synchronized void setLightEffect(LightEffect newEffect) throws PhilipsHueException {
        LOG.debug("[HueLightImpl][setLightEffect] lightId: {}, currentEffect: {}, newEffect: {}", id, lightEffect,
                newEffect);

        // The effect is checked for online and on-state first, then converted; a null mapping
        // throws without contacting the bridge.
        validateOnlineStatus();
        validateOnState();

        PHLight.PHLightEffectMode phEffectMode = HueLibraryConverter.convertApp2LibLightEffect(newEffect);
        if (phEffectMode == null) {
            LOG.error("[HueLightImpl][setLightEffect] Failed setting lightEffect of light with Id: " + id);
            throw new PhilipsHueException(
                    "Null or unsupported light effect value by Philips Hue Java Library, lightEffect: " + newEffect);
        }

        PHLightState phLightState = new PHLightState();
        phLightState.setEffectMode(phEffectMode);
        hueBridgeImpl.phBridge.updateLightState(phLight, phLightState, hueBridgeImpl.getLightListener());
    }

    @Override
    public synchronized String toString() {
        return "HueLightImpl [hueBridgeMAC= " + hueBridgeImpl.getMacAddress() + ", hueBridgeIP= "
               + hueBridgeImpl.getIpAddress() + ", id=" + id + ", name=" + name + ", state=" + state + ", status=" + status
               + ", type=" + type + ", lightType=" + lightType + ", isBrightnessSupported=" + isBrightnessSupported
               + ", isColorSupported=" + isColorSupported + ", isColorTemperatureSupported="
               + isColorTemperatureSupported + ", brightness=" + brightness + ", hsb=" + hsb
               + ", colorTemperature=" + colorTemperature + ", lightAlert=" + lightAlert + ", lightEffect=" + lightEffect
               + ", model=" + model + ", version=" + version + ", manufacturer=" + manufacturer + "]";
    }

    /*
     * Checks if there are some updates related to particular device.
     */
    public synchronized void updateLight(PHLight newPhLight) {

        // Called with fresh library data. Each changed field gets its own event, in the order
        // name, status, state, brightness, hsb, colorTemperature, lightAlert, lightEffect.
        PHLightState newLightState = newPhLight.getLastKnownLightState();

        // The name is compared before the state-equality shortcut, so a rename is reported even
        // when the light state itself is unchanged.
        String newName = newPhLight.getName();
        if (!name.equals(newName)) {
            LOG.debug("[HueLightImpl][updateLight] lightId: {}, oldName: {}, newName: {}", id, name, newName);
            name = newName;
            this.hueBridgeImpl.eventManager.postDevicePropertyChangedEvent(this,
                    hueBridgeImpl.getMacAddress(), "name", newName);
        }

        boolean isLightStatesEqual = newLightState.equals(lastKnownState);
        LOG.debug("[HueLightImpl][updateLight] lightId: {}, isLightStatesEqual: {}", id, isLightStatesEqual);
        // An equal state skips every remaining comparison and leaves lastKnownState as it was.
        if (isLightStatesEqual) { // the received newLightState is the same as the last known light state
            return;
        }

        PhilipsHueDevice.Status newStatus = HueUtils.calculateStatus(newLightState);
        if (!status.equals(newStatus)) {
            LOG.debug("[HueLightImpl][updateLight] lightId: {}, oldStatus: {}, newStatus: {}", id, status, newStatus);
            status = newStatus;
            this.hueBridgeImpl.eventManager.postDevicePropertyChangedEvent(this,
                    hueBridgeImpl.getMacAddress(), "status", newStatus);
        }

        State newState = HueUtils.calculateState(newLightState);
        if (!state.equals(newState)) {
            LOG.debug("[HueLightImpl][updateLight] lightId: {}, oldState: {}, newState: {}", id, state, newState);
            state = newState;
            this.hueBridgeImpl.eventManager.postDevicePropertyChangedEvent(this,
                    hueBridgeImpl.getMacAddress(), "state", newState);
        }

        if (isBrightnessSupported) {
            int newBrightness = newLightState.getBrightness();
            if (this.brightness != newBrightness) {
                LOG.debug("[HueLightImpl][updateLight] lightId: {}, oldBrightness: {}, newBrightness: {}", id, brightness,
                        newBrightness);
                this.brightness = newBrightness;
                this.hueBridgeImpl.eventManager
                        .postDevicePropertyChangedEvent(this, hueBridgeImpl.getMacAddress(), "brightness",
                                newBrightness);
            }
        }

        if (isColorSupported) {
            // While the reported effect is COLOR_LOOP and the config flag is set, hsb keeps its
            // pre-loop value and no event is posted. lastKnownState is still replaced below, so a
            // repeated identical report returns early at the equality check.
            if ((HueLibraryConverter.convertLib2AppLightEffect(newLightState.getEffectMode()) == LightEffect.COLOR_LOOP)
                && (HueConfiguration.isColorEventsDuringColorLoopDisabled)) {
                LOG.debug(
                        "[HueLightImpl][updateLight] lightId:{}, Skip setting NEW 'HSB color' value because the current LightEffect is COLOR_LOOP.",
                        id);
            } else { // new effect != COLOR_LOOP OR color events are not disabled
                // The HSB takes the reported brightness, so a dimming change on a color light
                // posts both a "brightness" and an "hsb" event.
                HSB newHSB = new HSB(newLightState.getHue(), newLightState.getSaturation(),
                        newLightState.getBrightness());
                if (!hsb.equals(newHSB)) {
                    LOG.debug("[HueLightImpl][updateLight] lightId:{}, oldHSB: {}, newHSB: {}", id, hsb, newHSB);
                    hsb = newHSB;
                    this.hueBridgeImpl.eventManager.postDevicePropertyChangedEvent(this,
                            hueBridgeImpl.getMacAddress(), "hsb", newHSB);
                }
            }
        }

        if (isColorTemperatureSupported) {
            // Same COLOR_LOOP rule as for hsb; colorTemperature stays frozen while the loop runs
            // with the flag set.
            if ((HueLibraryConverter.convertLib2AppLightEffect(newLightState.getEffectMode()) == LightEffect.COLOR_LOOP)
                && (HueConfiguration.isColorEventsDuringColorLoopDisabled)) {
                LOG.debug(
                        "[HueLightImpl][updateLight] lightId:{}, Skip setting NEW 'colorTemperature' value because the current LightEffect is COLOR_LOOP.",
                        id);
            } else { // new effect != COLOR_LOOP OR color events are not disabled
                int newColorTemp = newLightState.getCt();
                if (colorTemperature != newColorTemp) {
                    LOG.debug("[HueLightImpl][updateLight] lightId: {}, oldColorTemp: {}, newColorTemp: {}", id,
                            colorTemperature, newColorTemp);
                    colorTemperature = newColorTemp;
                    this.hueBridgeImpl.eventManager
                            .postDevicePropertyChangedEvent(this, hueBridgeImpl.getMacAddress(),
                                    "colorTemperature", newColorTemp);
                }
            }
        }

        LightAlert newLightAlert = HueLibraryConverter.convertLib2AppLightAlert(newLightState.getAlertMode());
        if (!lightAlert.equals(newLightAlert)) {
            LOG.debug("[HueLightImpl][updateLight] lightId: {}, oldLightAlert: {}, newLightAlert: {}", id, lightAlert,
                    newLightAlert);
            lightAlert = newLightAlert;
            this.hueBridgeImpl.eventManager.postDevicePropertyChangedEvent(this,
                    hueBridgeImpl.getMacAddress(), "lightAlert", newLightAlert);
            // Cancels and clears the pending task when the bridge reports NONE, so the task can't
            // fire after the alert has already ended.
            if (LightAlert.NONE.equals(newLightAlert) && setNoneLightAlertTask != null) {
                setNoneLightAlertTask.cancel();
                setNoneLightAlertTask = null;
            }
            if (LightAlert.SELECT.equals(newLightAlert) || LightAlert.LONG_SELECT.equals(newLightAlert)) {
                // Calls the private method of the same name as the field. It re-enters this
                // object's monitor, which Java allows within one thread.
                setNoneLightAlertTask(newLightAlert);
            }
        }

        LightEffect newLightEffect = HueLibraryConverter.convertLib2AppLightEffect(newLightState.getEffectMode());
        if (!lightEffect.equals(newLightEffect)) {
            LOG.debug("[HueLightImpl][updateLight] lightId: {}, oldLightEffect: {}, newLightEffect: {}", id,
                    lightEffect, newLightEffect);
            lightEffect = newLightEffect;
            this.hueBridgeImpl.eventManager.postDevicePropertyChangedEvent(this,
                    hueBridgeImpl.getMacAddress(), "lightEffect", newLightEffect);
        }

        // Stored only after all comparisons, so each field above is compared against the previous
        // cached value rather than against the new report.
        this.lastKnownState = new PHLightState(newLightState);
    }

    /**
     * Only ever called with SELECT or LONG_SELECT, so one of the two branches below always
     * schedules the new task, each with its own configured delay.
     */
    private synchronized void setNoneLightAlertTask(LightAlert newAlert) {
        if (setNoneLightAlertTask != null) {
            // The old task is cancelled before a new instance replaces it, so only the latest
            // alert's task can run.
            setNoneLightAlertTask.cancel();
        }
        setNoneLightAlertTask = new SetNoneLightAlertTask(hueBridgeImpl, this);
        if (LightAlert.SELECT.equals(newAlert)) {
            HueDriverActivator.timer.schedule(setNoneLightAlertTask,
                    HueConfiguration.selectToNoneTransitionDelayTimeMillis);
        } else if (LightAlert.LONG_SELECT.equals(newAlert)) {
            HueDriverActivator.timer.schedule(setNoneLightAlertTask,
                    HueConfiguration.longSelectToNoneTransitionDelayTimeMillis);
        }
    }

}
