/*
 * Models a configurable light on top of an on/off device base class. Persisted flags (dimmable,
 * color, white, white temperature, global on/off) decide which channels exist, and every command
 * picks one of two paths. When isPhilipsHueLight() is true, commands go through switch and
 * actuator lookups. Otherwise they go through OnOff and Dimmer objects chosen by prefix. Incoming
 * events arrive in handleDeviceEvent and fill a raw 0–255 channel array. A delayed timer callback
 * or a direct call to updateAllColors then turns that array into the rgb, hsb, hsl, color and
 * intensity properties, while white temperature is kept both in Kelvin and as a percentage of the
 * configured range.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.annotations.ResetToNull;
import com.welvera.domovea.devices.dco.Dimmer;
import com.welvera.domovea.devices.dco.OnOff;
import com.welvera.domovea.devices.enums.ColorModeEnum;
import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.functional.Light;
import com.welvera.domovea.devices.objects.LightPreset;
import com.welvera.domovea.devices.objects.RGB;
import com.welvera.domovea.utils.ColorUtils;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.ObjectUtils;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.validators.ColorValidator;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.util.timer.Timer;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LightImpl extends AbstractOnOffDeviceImpl implements Light {

    private static final String LOG_IMPOSSIBLE_TO_SET_HUE_BECAUSE_CURRENT_HSB_VALUE_IS_UNKNOWN_NULL = "Impossible to setHue because current HSB value is unknown (null)";

    /**
     * Wildcard uid filters passed to the actuator lookups below; the brightness, color and
     * color-temperature actuators are told apart only by these patterns.
     */
    private static final String BRIGHTESS_ACTUATOR_UID_FILTER = "*:brightness:Actuator";

    private static final String COLOR_ACTUATOR_ACTUATOR_UID_FILTER = "*:color:ColorActuator";

    private static final String COLOR_TEMPERATURE_ACTUATOR_UID_FILTER = "*:ct:Actuator";

    private static final String DEVICE_TYPE_LEGACY_LIGHT_NORMAL = "LIGHT_NORMAL";

    private static final String DEVICE_TYPE_LEGACY_LIGHT_RGB = "LIGHT_RGB";

    private static final String DEVICE_TYPE_LIGHT = "LIGHT";

    /**
     * Default Kelvin bounds, applied in initializeDeviceFields and used as fallbacks by both
     * temperature conversion methods whenever a bound is null.
     */
    private static final int DEFAULT_WHITE_TEMPERATURE_MIN = 2700;

    private static final int DEFAULT_WHITE_TEMPERATURE_MAX = 6500;

    /**
     * Device Class Object Prefix for OnOff DCO
     */
    static final String PREFIX_ONOFF = "onoff";

    /**
     * Device Class Object Prefix for Dimmer DCO
     */
    static final String PREFIX_DIMMER = "dimmer";

    /**
     * Device Class Object Prefix for Red OnOff DCO
     */
    static final String PREFIX_RED_ONOFF = "redOnOff";

    /**
     * Device Class Object Prefix for Red Dimmer DCO
     */
    static final String PREFIX_RED_DIMMER = "redDimmer";

    /**
     * Device Class Object Prefix for Green OnOff DCO
     */
    static final String PREFIX_GREEN_ONOFF = "greenOnOff";

    /**
     * Device Class Object Prefix for Green Dimmer DCO
     */
    static final String PREFIX_GREEN_DIMMER = "greenDimmer";

    /**
     * Device Class Object Prefix for Blue OnOff DCO
     */
    static final String PREFIX_BLUE_ONOFF = "blueOnOff";

    /**
     * Device Class Object Prefix for Blue Dimmer DCO
     */
    static final String PREFIX_BLUE_DIMMER = "blueDimmer";

    /**
     * Device Class Object Prefix for White OnOff DCO
     */
    static final String PREFIX_WHITE_ONOFF = "whiteOnOff";

    /**
     * Device Class Object Prefix for White Dimmer DCO
     */
    static final String PREFIX_WHITE_DIMMER = "whiteDimmer";

    /**
     * Device Class Object Prefix for White Temperature DCO (percentage value)
     */
    static final String PREFIX_WHITE_TEMPERATURE = "whiteTemperature";

    /**
     * Device Class Object Prefix for Intensity DCO (percentage value)
     * <p>
     * Deprecated: Use {@link #PREFIX_DIMMER} instead.
     */
    @Deprecated
    static final String PREFIX_INTENSITY = "intensity";

    /**
     * Device Class Object Prefix for coupled OnOff DCO for any color
     * <p>
     * Deprecated: Use {@link #PREFIX_RED_ONOFF}, {@link #PREFIX_GREEN_ONOFF}, {@link #PREFIX_BLUE_ONOFF} and
     * {@link #PREFIX_WHITE_ONOFF} instead.
     */
    @Deprecated
    static final String PREFIX_DCO_RGB_ONOFF_MULTI = "onoffmultichannel";

    /**
     * Device Class Object Prefix for independent OnOff DCO for any color
     * <p>
     * Deprecated: Use {@link #PREFIX_ONOFF} instead.
     */
    @Deprecated
    static final String PREFIX_DCO_RGB_ONOFF_SINGLE = "onoffsingle";

    /**
     * Device Class Object Prefix for RGB Color
     * <p>
     * Deprecated: Use {@link #PREFIX_RED_DIMMER}, {@link #PREFIX_GREEN_DIMMER}, {@link #PREFIX_BLUE_DIMMER} and
     * {@link #PREFIX_WHITE_DIMMER} instead.
     */
    @Deprecated
    static final String PREFIX_DCO_COLOR = "color";

    /**
     * Shared limit for setPresets and setLightPresets; a list of exactly 100 entries is accepted,
     * 101 is rejected.
     */
    private static final int MAX_PRESETS = 100;

    // Delay before recalculating color status after a color DPT status change
    private static final long PERIOD_TIMER_BEFORE_PROPERTY_CHANGE = 300;

    // BASE COVERSION VALUE
    private static final int MAX_HUE_VALUE = 360;

    /**
     * Scales between the 0–100 percentages exchanged with dimmers and the 0–255 channel values, so
     * one percent equals 2.55 colour steps.
     */
    private static final int MAX_PERCENTAGE_VALUE = 100;

    private static final int MAX_COLOR_VALUE_INT = 255;

    private static final float MAX_COLOR_VALUE_FLOAT = 255F;

    /**
     * Legacy presets as #RRGGBB strings; each assignment through setPresets also rebuilds
     * lightPresets from them, so the two lists keep the same length and order.
     */
    @PropertyOption(name = "presets", isPersistable = true)
    private List<String> presets;

    @PropertyOption(name = "lightPresets", isPersistable = true)
    private List<LightPreset> lightPresets;

    /**
     * Derived flag, recomputed by updateIsIntensity from isDimmable, isColor and
     * isWhiteTemperature; setIntensity refuses to act while it is false.
     */
    @PropertyOption(name = "isIntensity", isPersistable = true)
    private boolean isIntensity;

    @PropertyOption(name = "isDimmable", isPersistable = true)
    private boolean isDimmable;

    @PropertyOption(name = "isColor", isPersistable = true)
    private boolean isColor;

    @PropertyOption(name = "isWhite", isPersistable = true)
    private boolean isWhite;

    @PropertyOption(name = "isWhiteTemperature", isPersistable = true)
    private boolean isWhiteTemperature;

    /**
     * Kelvin bounds of the white temperature range; the setters keep min no higher than max, and
     * both conversion methods interpolate linearly between them.
     */
    @PropertyOption(name = "whiteTemperatureMin", isPersistable = true)
    private Integer whiteTemperatureMin;

    @PropertyOption(name = "whiteTemperatureMax", isPersistable = true)
    private Integer whiteTemperatureMax;

    /**
     * When true, a color light is switched through the single on/off object instead of one on/off
     * object per color channel; see getHasOnOff and getHasOnOffColor.
     */
    @PropertyOption(name = "isOnOffGlobal", isPersistable = true)
    private boolean isOnOffGlobal;

    /**
     * Chosen from isColor when the flags change, then set to COLOR or WHITE_TEMPERATURE by the
     * color and white temperature commands.
     */
    @PropertyOption(name = "colorMode", isPersistable = true)
    private ColorModeEnum colorMode;

    /**
     * Percentage 0–100, or null when unknown; fed by dimmer or brightness events, or mirrored from
     * the hsb brightness for color lights that are not dimmable.
     */
    @PropertyReset("intensity")
    protected Integer intensity;

    @PropertyReset("#PropertyReset.NONE#")
    @ResetToNull
    private int[] raw; // ARRAY USED TO STORE COLORS SPACED IN RANGE OF 0 - 255

    /**
     * Upper-case hex form #RRGGBB of rgb, rebuilt by updateColor; null while rgb is null.
     */
    @PropertyReset("color")
    private String color;

    @PropertyReset("rgb")
    @ResetToNull
    private int[] rgb; // ARRAY USED TO STORE COLORS SPACED IN RANGE OF 0 - 255 (BASED ON RAW)

    /**
     * Hue in degrees 0–360 with saturation and brightness in percent, derived from raw by
     * updateHsbValue; setHue and the other partial setters need it to be non-null.
     */
    @PropertyReset("hsb")
    @ResetToNull
    private int[] hsb;

    /**
     * Hue in degrees with saturation and lightness in percent, derived from raw by updateHslValue.
     */
    @PropertyReset("hsl")
    @ResetToNull
    private int[] hsl;

    /**
     * Position of whiteTemperature inside [whiteTemperatureMin, whiteTemperatureMax] as 0–100;
     * updateWhiteTemperatures sets it together with the Kelvin value.
     */
    @PropertyReset("whiteTemperaturePercentage")
    private Float whiteTemperaturePercentage;

    /**
     * Current white temperature in Kelvin, kept in step with the percentage by
     * updateWhiteTemperatures.
     */
    @PropertyReset("whiteTemperature")
    private Integer whiteTemperature;

    protected LightImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
        // Hands the base class the default on/off property name and the plain on/off prefix used
        // by the non-color path.
        super(uid, properties, factory, "isOn", PREFIX_ONOFF);
    }

    @Override
    protected void initializeDeviceFields() {
        // Presets must be filled before lightPresets, because the light presets are converted from
        // them; a null list becomes empty rather than null.
        if (this.presets == null) {
            setPresets(Collections.<String>emptyList());
        }
        if (this.lightPresets == null) {
            setLightPresets(convertRgbPresetToLightPresets(this.presets));
        }
        // While whiteTemperatureMax is still null, setWhiteTemperatureMin skips its comparison, so
        // the minimum default is stored as given.
        if (this.whiteTemperatureMin == null) {
            setWhiteTemperatureMin(DEFAULT_WHITE_TEMPERATURE_MIN);
        }
        if (this.whiteTemperatureMax == null) {
            setWhiteTemperatureMax(DEFAULT_WHITE_TEMPERATURE_MAX);
        }
        // Only a missing color mode is derived from isColor here; a persisted mode is kept.
        if (this.colorMode == null) {
            initColorMode();
        }
        // Recomputed on every initialization so isIntensity matches the restored flags even if its
        // persisted value differs.
        updateIsIntensity();
    }

    /**
     * Turns each #RRGGBB string into an HSB LightPreset in degrees and percent; for example
     * #FF0000 gives hsb 1,1,1 from the JDK, stored as [0, 100, 100].
     */
    private static List<LightPreset> convertRgbPresetToLightPresets(final List<String> presets) {
        List<LightPreset> convertedPresets;
        if (presets != null) {
            convertedPresets = new ArrayList<>();
            for (String rgbPreset : presets) {
                if (rgbPreset != null) {
                    RGB rgb = new RGB(rgbPreset);
                    float[] hsb = Color.RGBtoHSB(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), null);
                    convertedPresets.add(new LightPreset("hsb",
                                                         new int[] { Math.round(hsb[0] * MAX_HUE_VALUE),
                                                                     Math.round(hsb[1] * MAX_PERCENTAGE_VALUE),
                                                                     Math.round(hsb[2] * MAX_PERCENTAGE_VALUE) },
                                                         null));
                } else {
                    // A null preset stays null at the same index, so positions match between
                    // presets and lightPresets.
                    convertedPresets.add(null);
                }
            }
        } else {
            // Unreachable from setPresets, which rejects null, but keeps a null input from failing
            // during initialization.
            convertedPresets = Collections.emptyList();
        }
        return convertedPresets;
    }

    public void setIntensity(int intensity) {
        logInfo("setIntensity({})", intensity);
        // The range is checked before the capability test, so an out-of-range value fails even on
        // a light that could not take an intensity at all.
        checkInRange(Integer.valueOf(intensity), "intensity");
        if (getIsIntensity()) {
            setIntensityInternal(intensity);
        } else {
            throw new IllegalStateException("Light is not intensity adjustable, so intensity "
                    + "cannot be set. Please set light as dimmable, or as color, or as white temperature in configuration to be able to control intensity.");
        }
    }

    private void setIntensityInternal(int intensity) {
        // Branch order matters: the adapter test comes first, then a dedicated dimmer, and only
        // color lights without a dimmer fall back to changing the HSB brightness.
        if (isPhilipsHueLight()) {
            // The light is switched on first, so setting a level on a light that is off also turns
            // it on.
            switchLightOnIfNeeded();
            // An IOException is only logged here; the exception below is raised only when the
            // lookup itself reports that no brightness actuator matched.
            boolean successful = this.withBrightnessActuator(brightnessActuator -> {
                try {
                    Dimensionless intensityToSet = new Dimensionless(intensity, SI.PERCENT);
                    brightnessActuator.setValue(intensityToSet);
                } catch (IOException e) {
                    logError("Impossible to set intensity for Philips Hue", e);
                }
            });
            if (!successful) {
                throw new IllegalStateException("Impossible to set intensity because "
                        + "brightness actuator does not exist for this philips hue light.");
            }
        } else if (getIsDimmable()) {
            // The byte cast is lossless because setIntensity has already limited the value to
            // 0–100.
            this.withDeviceClassObject(Dimmer.class, PREFIX_DIMMER, dimmer -> dimmer.setLevel((byte) intensity));
        } else if (getIsColor()) {
            // Goes through setBrightness, which keeps the current hue and saturation; if hsb is
            // still unknown, that call only logs a warning.
            setBrightness(intensity);
        } else {
            throw new IllegalStateException("Impossible to set intensity to a non-dimmable, non-color light.");
        }
    }

    private void switchLightOnIfNeeded() {
        // A null on/off state counts as off, so the switch-on command is sent whenever the state
        // is unknown.
        if (!Boolean.TRUE.equals(getIsOn())) {
            switchOn();
            if (isPhilipsHueLight()) {
                // Wait a little before posting next command
                try {
                    // Gives the switch command a 50 ms head start before the next command is
                    // posted to the same light.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    logWarn("Impossible to wait for 50ms", e);
                    // Restores the interrupt flag cleared by the catch, so callers can still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public Integer getIntensity() {
        logDebug("getIntensity : {}", this.intensity);
        return this.intensity;
    }

    public boolean getIsDimmable() {
        logDebug("getIsDimmable : {}", this.isDimmable);
        return this.isDimmable;
    }

    public void setIsDimmable(boolean isDimmable) {
        logInfo("setIsDimmable({})", isDimmable);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        setIsDimmableInternal(isDimmable);
        // isIntensity depends on this flag, so it is refreshed before the configuration is
        // applied.
        updateIsIntensity();
        applyUpdatedConfiguration();
    }

    private void setIsDimmableInternal(boolean isDimmable) {
        boolean oldValue = this.isDimmable;
        this.isDimmable = isDimmable;
        fireUpdatedValue("isDimmable", this.isDimmable, oldValue);
    }

    public boolean getIsIntensity() {
        logDebug("getIsIntensity : {}", this.isIntensity);
        return this.isIntensity;
    }

    public boolean getIsColor() {
        logDebug("getIsColor : {}", this.isColor);
        return this.isColor;
    }

    public void setIsColor(boolean isColor) {
        logInfo("setIsColor({})", isColor);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        setIsColorInternal(isColor);
        updateIsIntensity();
        applyUpdatedConfiguration();
    }

    private void setIsColorInternal(boolean isColor) {
        // Computed before the assignment, because the color mode is reset only when the flag
        // really changes; setting the same value twice leaves a chosen mode alone.
        boolean valueChanged = isColor != this.isColor;
        boolean oldValue = this.isColor;
        this.isColor = isColor;
        fireUpdatedValue("isColor", this.isColor, oldValue);
        if (valueChanged) {
            initColorMode();
        }
    }

    private void initColorMode() {
        // Color lights start in COLOR mode and all others in WHITE, whatever isWhiteTemperature
        // says.
        setColorMode(this.isColor ? ColorModeEnum.COLOR : ColorModeEnum.WHITE);
    }

    public boolean getIsWhite() {
        logDebug("getIsWhite : {}", this.isWhite);
        return this.isWhite;
    }

    public void setIsWhite(boolean isWhite) {
        logInfo("setIsWhite({})", isWhite);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        // Unlike the other flag setters, isIntensity is not recomputed here, because isWhite is
        // not part of it.
        setIsWhiteInternal(isWhite);
        applyUpdatedConfiguration();
    }

    private void setIsWhiteInternal(boolean isWhite) {
        boolean oldValue = this.isWhite;
        this.isWhite = isWhite;
        fireUpdatedValue("isWhite", this.isWhite, oldValue);
    }

    public boolean getIsWhiteTemperature() {
        logDebug("getIsWhiteTemperature : {}", this.isWhiteTemperature);
        return this.isWhiteTemperature;
    }

    public void setIsWhiteTemperature(boolean isWhiteTemperature) {
        logInfo("setIsWhiteTemperature({})", isWhiteTemperature);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        setIsWhiteTemperatureInternal(isWhiteTemperature);
        updateIsIntensity();
        applyUpdatedConfiguration();
    }

    private void setIsWhiteTemperatureInternal(boolean isWhiteTemperature) {
        // As with isColor, an actual change re-derives the color mode from isColor.
        boolean valueChanged = isWhiteTemperature != this.isWhiteTemperature;
        boolean oldValue = this.isWhiteTemperature;
        this.isWhiteTemperature = isWhiteTemperature;
        fireUpdatedValue("isWhiteTemperature", this.isWhiteTemperature, oldValue);
        if (valueChanged) {
            initColorMode();
        }
   }

    @CoverageIgnore(reason = "trivial")
    public boolean getIsOnOffGlobal() {
        logDebug("getIsOnOffGlobal : {}", this.isOnOffGlobal);
        return this.isOnOffGlobal;
    }

    public void setIsOnOffGlobal(boolean isOnOffGlobal) {
        logInfo("setIsOnOffGlobal({})", isOnOffGlobal);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        setIsOnOffGlobalInternal(isOnOffGlobal);
        applyUpdatedConfiguration();
    }

    private void setIsOnOffGlobalInternal(boolean isOnOffGlobal) {
        boolean oldValue = this.isOnOffGlobal;
        this.isOnOffGlobal = isOnOffGlobal;
        fireUpdatedValue("isOnOffGlobal", isOnOffGlobal, oldValue);
    }

    public ColorModeEnum getColorMode() {
        logDebug("getColorMode : {}", this.colorMode);
        return this.colorMode;
    }

    protected void setColorMode(ColorModeEnum colorMode) {
        ColorModeEnum oldValue = this.colorMode;
        this.colorMode = colorMode;
        fireUpdatedValue("colorMode", colorMode, oldValue);
    }

    @Override
    public void switchOn() {
        logInfo("switchOn");
        // Three paths: the adapter's switch, the shared on/off object when getHasOnOff is true, or
        // one on/off object per color channel.
        if (isPhilipsHueLight()) {
            // A failed on() call is only logged; the exception below comes from the lookup finding
            // no switch.
            boolean successful = this.withSwitch(switchDco -> {
                try {
                    switchDco.on();
                } catch (IOException e) {
                    logError("Impossible to switchOn Philips Hue", e);
                }
            });
            if (!successful) {
                // TODO: should we throw an exception since hasOnOff could not be successful if no switch exists?
                throw new IllegalStateException("Impossible to switch on because switch dco does not exist for this light.");
            }
        } else if (getHasOnOff()) {
            super.switchOn();
        } else {
            // Reached only for color lights without global on/off; the white channel is included
            // only when the light has one.
            this.withDeviceClassObject(OnOff.class, PREFIX_RED_ONOFF, onOff -> onOff.on());
            this.withDeviceClassObject(OnOff.class, PREFIX_GREEN_ONOFF, onOff -> onOff.on());
            this.withDeviceClassObject(OnOff.class, PREFIX_BLUE_ONOFF, onOff -> onOff.on());
            if (getIsWhite()) {
                this.withDeviceClassObject(OnOff.class, PREFIX_WHITE_ONOFF, onOff -> onOff.on());
            }
        }
    }

    @Override
    public void switchOff() {
        logInfo("switchOff");
        // Mirrors switchOn path by path, with off() in place of on().
        if (isPhilipsHueLight()) {
            boolean successful = this.withSwitch(switchDco -> {
                try {
                    switchDco.off();
                } catch (IOException e) {
                    logError("Impossible to switchOff Philips Hue", e);
                }
            });
            if (!successful) {
                // TODO: should we throw an exception since hasOnOff could not be successful if no switch exists?
                throw new IllegalStateException("Impossible to switch off because switch dco does not exist for this light.");
            }
        } else if (getHasOnOff()) {
            super.switchOff();
        } else {
            this.withDeviceClassObject(OnOff.class, PREFIX_RED_ONOFF, onOff -> onOff.off());
            this.withDeviceClassObject(OnOff.class, PREFIX_GREEN_ONOFF, onOff -> onOff.off());
            this.withDeviceClassObject(OnOff.class, PREFIX_BLUE_ONOFF, onOff -> onOff.off());
            if (getIsWhite()) {
                this.withDeviceClassObject(OnOff.class, PREFIX_WHITE_ONOFF, onOff -> onOff.off());
            }
        }
    }

    public String getColor() {
        logDebug("getColor : {}", this.color);
        return this.color;
    }

    public int[] getRgb() {
        logDebug("getRgb : {}", this.rgb);
        // Clones the array so callers cannot change the stored channel values.
        return this.rgb == null ? null : this.rgb.clone();
    }

    public int[] getHsb() {
        logDebug("getHsb : {}", this.hsb);
        return this.hsb == null ? null : this.hsb.clone();
    }

    public int[] getHsl() {
        logDebug("getHsl : {}", this.hsl);
        return this.hsl == null ? null : this.hsl.clone();
    }

    public Float getWhiteTemperaturePercentage() {
        logDebug("getWhiteTemperaturePercentage : {}", this.whiteTemperaturePercentage);
        return this.whiteTemperaturePercentage;
    }

    public Integer getWhiteTemperature() {
        logDebug("getWhiteTemperature : {}", this.whiteTemperature);
        return this.whiteTemperature;
    }

    public Integer getWhiteTemperatureMin() {
        logDebug("getWhiteTemperatureMin : {}", this.whiteTemperatureMin);
        return this.whiteTemperatureMin;
    }

    public void setWhiteTemperatureMin(Integer whiteTemperatureMin) {
        logDebug("setWhiteTemperatureMin({})", whiteTemperatureMin);
        // Null is rejected here, so the null branches in updateWhiteTemperatureMin are reachable
        // only from the actuator range reader.
        checkInRange(whiteTemperatureMin, "whiteTemperatureMin");
        checkNotNull(whiteTemperatureMin, "whiteTemperatureMin");

        // Keeps min no higher than max: with max 6500, setting min 7000 stores min 6500. Equal
        // values are also clamped, which leaves min equal to max.
        if ((this.whiteTemperatureMax != null) && (whiteTemperatureMin >= this.whiteTemperatureMax)) {
            // In this case, cannot accept new value for whiteTemperatureMin
            // So, we set it to whiteTemperatureMax instead
            updateWhiteTemperatureMin(this.whiteTemperatureMax);
        } else {
            updateWhiteTemperatureMin(whiteTemperatureMin);
        }
    }

    public Integer getWhiteTemperatureMax() {
        logDebug("getWhiteTemperatureMax : {}", this.whiteTemperatureMax);
        return this.whiteTemperatureMax;
    }

    public void setWhiteTemperatureMax(Integer whiteTemperatureMax) {
        logDebug("setWhiteTemperatureMax()", whiteTemperatureMax);
        checkInRange(whiteTemperatureMax, "whiteTemperatureMax");
        checkNotNull(whiteTemperatureMax, "whiteTemperatureMax");

        // With min 2700, asking for max 2000 stores max 2700, keeping the range non-inverted.
        if ((this.whiteTemperatureMin != null) && (whiteTemperatureMax <= this.whiteTemperatureMin)) {
            // In this case, cannot accept new value for whiteTemperatureMax
            // So, we set it to whiteTemperatureMin instead
            updateWhiteTemperatureMax(this.whiteTemperatureMin);
        } else {
            updateWhiteTemperatureMax(whiteTemperatureMax);
        }
    }

    /**
     * Set color to a RGB value in format #XXXXXX (ex:#b6d100)
     *
     * @param value
     */
    public void setColor(String value) {
        logInfo("setColor({})", value);
        // Validation comes first, so Color.decode never sees a malformed string; for example
        // "#b6d100" decodes to red 182, green 209, blue 0.
        if (ColorValidator.validateRGB(value)) {
            Color c = Color.decode(value);
            setRgb(c.getRed(), c.getGreen(), c.getBlue());
        } else {
            throw new IllegalArgumentException("Invalid color set [" + value + "]. Please respect color format : #RRGGBB (ex:#b6d100)");
        }
    }

    public void setHsbArray(int[] hsbArray) {
        logInfo("setHsbArray({})", Arrays.toString(hsbArray));
        checkNotNull(hsbArray, "hsb");
        // Only the first three entries are read; a shorter array fails with an index exception
        // after the null check.
        setHsb(hsbArray[0], hsbArray[1], hsbArray[2]);
    }

    public void setHsb(int hue, int saturation, int brightness) {
        logInfo("setHsb({}, {}, {})", hue, saturation, brightness);
        checkInRange(Integer.valueOf(hue), Integer.valueOf(0), Integer.valueOf(MAX_HUE_VALUE));
        checkInRange(Integer.valueOf(saturation), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        checkInRange(Integer.valueOf(brightness), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        // Degrees and percents become JDK fractions: hue 120, saturation 100, brightness 100 gives
        // getHSBColor(0.333, 1, 1), which is pure green (0, 255, 0).
        Color colorToSet = Color.getHSBColor((float) hue / (float) MAX_HUE_VALUE, (float) saturation / (float) MAX_PERCENTAGE_VALUE,
                                             (float) brightness / (float) MAX_PERCENTAGE_VALUE);
        setRgb(colorToSet.getRed(), colorToSet.getGreen(), colorToSet.getBlue());
    }

    public void setHsl(int hue, int saturation, int lightness) {
        logInfo("setHsl({}, {}, {})", hue, saturation, lightness);
        checkInRange(Integer.valueOf(hue), Integer.valueOf(0), Integer.valueOf(MAX_HUE_VALUE));
        checkInRange(Integer.valueOf(saturation), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        checkInRange(Integer.valueOf(lightness), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        // Same scaling as setHsb, but the RGB triple comes from ColorUtils' HSL conversion.
        int[] rgbToSet = ColorUtils.toRGBfromHSL((float) hue / (float) MAX_HUE_VALUE, (float) saturation / (float) MAX_PERCENTAGE_VALUE, (float) lightness / (float) MAX_PERCENTAGE_VALUE);
        setRgb(rgbToSet[0], rgbToSet[1], rgbToSet[2]);
    }

    @Override
    public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
        // "level" events come from prefixed dimmers; "value" events come from actuators and are
        // told apart by the Java type of the new value.
        if (property.equals("level")) {
            this.updateIntensity((Number) newValue, prefix);
        } else if (property.equals("value")) {
            if (newValue instanceof com.zalnoren.mbs.services.units.quantity.Color) {
                updateColorFromColorActuator((com.zalnoren.mbs.services.units.quantity.Color) newValue);
            } else if (newValue instanceof Dimensionless) {
                // A plain percentage from an actuator is treated exactly like the main dimmer, so
                // it also restarts the color recalculation timer.
                this.updateIntensity(Integer.valueOf(Math.round(((Dimensionless) newValue).floatValue())), PREFIX_DIMMER);
            } else if (newValue instanceof Temperature) {
                // Kelvin temperatures are rounded to whole degrees, and the percentage is then
                // derived from the current range.
                this.updateWhiteTemperatureFromKelvin(Math.round(((Temperature) newValue).floatValue()));
            } else {
                logDebug("Unhandled updated value : {} (was {})", newValue, oldValue);
            }
        } else {
            super.handleDeviceEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
        }
    }

    private void updateIntensity(Number newValue, String prefix) {
        logInfo("updateIntensity : {}, {}", newValue, prefix);
        if (prefix != null) {
            // Routes each dimmer prefix to the property it feeds; the color channels only write
            // raw and leave the visible color to the delayed recalculation.
            switch (prefix) {
            case PREFIX_DIMMER:
                // The recalculation timer restarts before the intensity is stored, so a brightness
                // change is followed by a fresh rgb/hsb/hsl pass.
                resetTimerToRecalculateColorStatus();
                updateIntensityInternal(newValue);
                break;
            case PREFIX_WHITE_TEMPERATURE:
                updateWhiteTemperatureFromPercentage(newValue.floatValue());
                break;
            case PREFIX_RED_DIMMER:
                // Indices 0–2 hold red, green and blue; updateRgbValue reads only these three
                // slots.
                setRawValue(Math.round(newValue.floatValue()), 0);
                break;
            case PREFIX_GREEN_DIMMER:
                setRawValue(Math.round(newValue.floatValue()), 1);
                break;
            case PREFIX_BLUE_DIMMER:
                setRawValue(Math.round(newValue.floatValue()), 2);
                break;
            case PREFIX_WHITE_DIMMER:
                // The white level is stored in slot 3 but does not enter rgb, hsb, hsl or color.
                setRawValue(Math.round(newValue.floatValue()), 3);
                break;
            default:
                logDebug("updateIntensity : Event not handled with prefix [{}]", prefix);
            }
        } else {
            logDebug("updateIntensity : Event not handled with prefix null");
        }
    }

    /**
     * Write internal intensity value and fire its update.
     *
     * @param newValue
     */
    private void updateIntensityInternal(Number newValue) {
        Integer oldValue = this.intensity;
        // Fractional levels are rounded, for example 42.6 becomes 43; null makes the intensity
        // unknown.
        this.intensity = newValue == null ? null : Integer.valueOf(Math.round(newValue.floatValue()));
        fireUpdatedValue("intensity", this.intensity, oldValue);
    }

    private void setRawValue(int intValue, int index) {
        initRawArray();
        // Dimmer levels are percentages, so 50 is stored as round(50 × 2.55) = 128.
        this.raw[index] = convertPercentageToColor(intValue);
        // Removes any pending registration for event 10008 and registers it again, so the
        // recalculation is rescheduled from the latest channel change.
        resetTimerToRecalculateColorStatus(); // Wait for remaining color updates event
    }

    @Override
    protected String getIsOnProperty(String prefix) {
        String property;
        // Without a prefix, the adapter path always uses "isOn" and other devices defer to the
        // base class.
        if (prefix == null) {
            if (isPhilipsHueLight()) {
                property = "isOn";
            } else {
                property = super.getIsOnProperty(prefix);
            }
        } else {
            // Each color on/off prefix writes its own state property, which updateBooleanState
            // later combines into isOn.
            switch (prefix) {
            case PREFIX_RED_ONOFF:
                property = "redIsOn";
                break;
            case PREFIX_BLUE_ONOFF:
                property = "blueIsOn";
                break;
            case PREFIX_GREEN_ONOFF:
                property = "greenIsOn";
                break;
            case PREFIX_WHITE_ONOFF:
                property = "whiteIsOn";
                break;
            default:
                property = super.getIsOnProperty(prefix);
                break;
            }
        }
        return property;
    }

    @Override
    protected boolean shouldFireEventForProperty(String property) {
        // The per-channel on/off states are internal inputs to isOn, so no event is fired for
        // them.
        switch (property) {
        case "redIsOn":
        case "greenIsOn":
        case "blueIsOn":
        case "whiteIsOn":
            return false;
        default:
            return super.shouldFireEventForProperty(property);
        }
    }

    @Override
    protected void updateBooleanState(Boolean newValue, String property) {
        // With per-channel switching, a direct "isOn" update is dropped, and every other state
        // change recomputes isOn from the channels.
        if (getHasOnOffColor()) {
            if (!"isOn".equals(property)) {
                super.updateBooleanState(newValue, property);
                updateIsOnFromColorIsOnProperties();
            }
        } else {
            super.updateBooleanState(newValue, property);
        }
    }

    public Collection<String> getPresets() {
        logDebug("getPresets : {}", (this.presets == null ? null : Arrays.deepToString(this.presets.toArray())));
        return ObjectUtils.clone(this.presets);
    }

    public void setPresets(Collection<String> presets) {
        logInfo("setPresets({})", (presets == null ? null : Arrays.deepToString(presets.toArray())));
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkNotNull(presets, "presets");
        // The old list is copied before validation, so a rejected call leaves both the field and
        // the fired old value unchanged.
        List<String> oldPresets = ObjectUtils.clone(this.presets);
        if (presets.size() > MAX_PRESETS) {
            throw new IllegalArgumentException("Too much presets color. Presets array length should be less or equal to 100.");
        }

        // Null entries are allowed and kept; each non-null entry must pass the RGBW check.
        for (String hexColorCode : presets) {
            if (hexColorCode != null) {
                if (!ColorValidator.validateRGBW(hexColorCode)) {
                    throw new IllegalArgumentException("Invalid color preset [" + hexColorCode + "]. Please respect color format : #RRGGBB (ex:#B6D100)");
                }
            }
        }

        // Stores a copy, so later changes to the caller's collection do not reach the stored
        // presets.
        this.presets = new ArrayList<>(presets);
        fireUpdatedValue("presets", this.presets, oldPresets);
        // Replaces any light presets set directly, because they are rebuilt from the legacy list
        // on every call.
        setLightPresets(convertRgbPresetToLightPresets(this.presets));
    }

    public Collection<LightPreset> getLightPresets() {
        logDebug("getLightPresets : {}", (this.lightPresets == null ? null : Arrays.deepToString(this.lightPresets.toArray())));
        return ObjectUtils.clone(this.lightPresets);
    }

    public void setLightPresets(Collection<LightPreset> lightPresets) {
        logInfo("setLightPresets({})", (lightPresets == null ? null : Arrays.deepToString(lightPresets.toArray())));
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkNotNull(lightPresets, "lightPresets");
        List<LightPreset> oldLightPresets = ObjectUtils.clone(this.lightPresets);
        if (lightPresets.size() > MAX_PRESETS) {
            throw new IllegalArgumentException("Too much presets. Light presets array length should be less or equal to 100.");
        }

        for (LightPreset lightPreset : lightPresets) {
            // Every preset is validated before anything is stored, so one invalid entry rejects
            // the whole list.
            LightPreset.checkIsValid(lightPreset);
        }

        this.lightPresets = new ArrayList<>(lightPresets);
        fireUpdatedValue("lightPresets", this.lightPresets, oldLightPresets);
    }

    // LIGHT PART

    public void setWhiteTemperaturePercentage(float whiteTemperaturePercentage) {
        logInfo("setWhiteTemperaturePercentage({})", whiteTemperaturePercentage);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(Float.valueOf(whiteTemperaturePercentage), "whiteTemperaturePercentage");

        if (!getIsWhiteTemperature()) {
            throw new IllegalStateException("This light cannot set white temperature. Please configure "
                                            + "isWhiteTemperature property to true before calling this method.");
        }

        // The mode switches to WHITE_TEMPERATURE before the command is sent, even if sending it
        // fails.
        setColorMode(ColorModeEnum.WHITE_TEMPERATURE);

        if (isPhilipsHueLight()) {
            // The adapter path expects Kelvin: 50 % within 2700–6500 K becomes 2700 + 0.5 × 3800 =
            // 4600 K.
            int temperature = convertWhiteTemperatureToKelvin(whiteTemperaturePercentage);
            internalSetWhiteTemperatureFromKelvin(temperature);
        } else {
            // The other path sends the percentage to the white temperature dimmer, which truncates
            // it (42.7 becomes 42).
            internalSetWhiteTemperaturePercentage(whiteTemperaturePercentage);
        }
    }

    public void setWhiteTemperature(int whiteTemperature) {
        logInfo("setWhiteTemperature({})", whiteTemperature);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(Integer.valueOf(whiteTemperature), "whiteTemperature");
        // The value must lie within the configured bounds in addition to the generic range check.
        checkInRange(Integer.valueOf(whiteTemperature), this.whiteTemperatureMin, this.whiteTemperatureMax);

        if (!getIsWhiteTemperature()) {
            throw new IllegalStateException("This light cannot set white temperature. Please configure "
                                            + "isWhiteTemperature property to true before calling this method.");
        }

        setColorMode(ColorModeEnum.WHITE_TEMPERATURE);
        if (isPhilipsHueLight()) {
            internalSetWhiteTemperatureFromKelvin(whiteTemperature);
        } else {
            // Converts back to a percentage for the dimmer: 4600 K within 2700–6500 K gives 1900 /
            // 3800 × 100 = 50.
            float percentage = convertWhiteTemperatureToPercentage(whiteTemperature);
            internalSetWhiteTemperaturePercentage(percentage);
        }
    }

    @Override
    protected void afterDeviceStatusUpdate(DeviceStatusEnum oldValue, DeviceStatusEnum newValue) {
        if (isPhilipsHueLight()) {
            // Each transition to ONLINE rescans the actuators, so capabilities and current values
            // are refreshed after a reconnection.
            if (DeviceStatusEnum.ONLINE.equals(newValue)) {
                searchForActuatorsAndUpdateProperties();
            }
        }
    }

    @Override
    public void timer(int event) {
        // 10008 is the event id registered in addTimerListener; all other events go to the base
        // class.
        if (event == 10008) {
            updateAllColors();
        } else {
            super.timer(event);
        }
    }

    public void setHue(int hueValue) {
        logInfo("setHue({})", hueValue);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(Integer.valueOf(hueValue), Integer.valueOf(0), Integer.valueOf(MAX_HUE_VALUE));
        // Needs a known hsb, because saturation and brightness are kept from it; otherwise only a
        // warning is logged and nothing is sent.
        if (this.hsb == null) {
            logWarn(LOG_IMPOSSIBLE_TO_SET_HUE_BECAUSE_CURRENT_HSB_VALUE_IS_UNKNOWN_NULL);
        } else {
            setHsb(hueValue, this.hsb[1], this.hsb[2]);
        }
    }

    public void setSaturationHSB(int saturationValue) {
        logInfo("setSaturationHSB({})", saturationValue);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(Integer.valueOf(saturationValue), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        if (this.hsb == null) {
            logWarn(LOG_IMPOSSIBLE_TO_SET_HUE_BECAUSE_CURRENT_HSB_VALUE_IS_UNKNOWN_NULL);
        } else {
            // Keeps the current hue and brightness and replaces only the saturation.
            setHsb(this.hsb[0], saturationValue, this.hsb[2]);
        }
    }

    public void setSaturationHSL(int saturationValue) {
        logInfo("setSaturationHSL({})", saturationValue);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(Integer.valueOf(saturationValue), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        if (this.hsl == null) {
            logWarn(LOG_IMPOSSIBLE_TO_SET_HUE_BECAUSE_CURRENT_HSB_VALUE_IS_UNKNOWN_NULL);
        } else {
            // Works on the HSL triple, keeping hue and lightness.
            setHsl(this.hsl[0], saturationValue, this.hsl[2]);
        }
    }

    public void setLightness(int lightnessValue) {
        logInfo("setLightness({})", lightnessValue);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(Integer.valueOf(lightnessValue), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        if (this.hsl == null) {
            logWarn("Impossible to setLightness because current HSL value is unknown (null)");
        } else {
            // Keeps the current HSL hue and saturation and changes only the lightness.
            setHsl(this.hsl[0], this.hsl[1], lightnessValue);
        }
    }

    private void setBrightness(int brightnessValue) {
        logInfo("setBrightness({})", brightnessValue);
        // Private, but it still checks the permission, so setIntensity on a color light without a
        // dimmer requires it as well.
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkInRange(Integer.valueOf(brightnessValue), Integer.valueOf(0), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        if (this.hsb == null) {
            logWarn("Impossible to setBrightness because current HSL value is unknown (null)");
        } else {
            // Goes through setHsb and setRgb, which also switches the color mode to COLOR.
            setHsb(this.hsb[0], this.hsb[1], brightnessValue);
        }
    }

    public void incrementOrDecrementIntensity(int deltaIntensityPercentage) {
        logInfo("incrementOrDecrementIntensity({})", deltaIntensityPercentage);
        // Deltas are limited to ±100; an unknown current intensity is refused rather than assumed.
        checkInRange(Integer.valueOf(deltaIntensityPercentage), Integer.valueOf(-MAX_PERCENTAGE_VALUE), Integer.valueOf(MAX_PERCENTAGE_VALUE));
        if (this.intensity == null) {
            throw new IllegalStateException("Light intensity status is not known");
        }
        int valueToApply = this.intensity + deltaIntensityPercentage;
        // Clamps the sum: 90 + 20 gives 100, and 10 − 30 gives 0.
        valueToApply = Math.min(Math.max(0, valueToApply), MAX_PERCENTAGE_VALUE); // Don't allow to overflow between 0 and 100
        setIntensity(valueToApply);
    }

    @Override
    public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
        switch (toVersion) {
        case 1:
            upgradeToVersion1();
            break;
        case 2:
            // The version 2 step applies only to the adapter tested by isPhilipsHueLight.
            if ("PhilipsHue".equals(getDeviceAdapter())) {
                recalculateDptTypeInfoForIoT();
            }
            break;
        default:
            super.upgradeVersion(toVersion);
        }
    }

    private void upgradeToVersion1() {
        String oldDeviceType = getDeviceType();
        // The device type is replaced before the old value is compared at the end, so that value
        // was saved first.
        setDeviceType(DEVICE_TYPE_LIGHT);

        if ("KNX".equals(getDeviceAdapter())) {
            // Renames the legacy prefixes in configuration keys, for example "intensity.x.y"
            // becomes "dimmer.x.y".
            upgradeConfigurationKeyName("onoffsingle\\.(\\w+)\\..+", (matcher, key) -> key.replace("onoffsingle", PREFIX_ONOFF));
            upgradeConfigurationKeyName("intensity\\.(\\w+)\\..+", (matcher, key) -> key.replace("intensity", PREFIX_DIMMER));

            // Splits the shared multi-channel keys per color:
            // "onoffmultichannel.dp_activate_red.x" becomes "redOnOff.dp_activate.x".
            upgradeConfigurationKeyName("onoffmultichannel\\.dp_(activate|status)_(\\w+)\\..+", (matcher, key) -> {
                String activateOrStatus = matcher.group(1);
                String colorName = matcher.group(2);
                return key.replace("onoffmultichannel", colorName + "OnOff")
                        .replace("dp_" + activateOrStatus + "_" + colorName, "dp_" + activateOrStatus);
            });

            // "color.dp_command_green.x" becomes "greenDimmer.dp_level.x", and the status variant
            // becomes "greenDimmer.dp_status.x".
            upgradeConfigurationKeyName("color\\.dp_(command|status)_(\\w+)\\..+", (matcher, key) -> {
                String commandOrStatus = matcher.group(1);
                String colorName = matcher.group(2);
                return key.replace("color", colorName + "Dimmer")
                        .replace("dp_" + commandOrStatus + "_" + colorName, "dp_" + ("status".equals(commandOrStatus) ? "status" : "level"));

            });
        }

        // The color flag is written directly, with no event, color mode reset or isIntensity
        // update; other or null device types leave it unchanged.
        if (DEVICE_TYPE_LEGACY_LIGHT_NORMAL.equals(oldDeviceType)) {
            this.isColor = false;
        } else if (DEVICE_TYPE_LEGACY_LIGHT_RGB.equals(oldDeviceType)) {
            this.isColor = true;
        } // Can be null
    }

    public boolean getHasOnOff() {
        // Non-color lights, and color lights with global on/off, use the single on/off object.
        boolean hasOnOff = !getIsColor() || getIsOnOffGlobal();
        logDebug("getHasOnOff : {}", hasOnOff);
        return hasOnOff;
    }

    @CoverageIgnore(reason = "trivial")
    public boolean getHasOnOffColor() {
        // Always the opposite of getHasOnOff: true only for color lights switched channel by
        // channel.
        boolean hasOnOffColor = (getIsColor() && !getIsOnOffGlobal());
        logDebug("getHasOnOffColor : {}", hasOnOffColor);
        return hasOnOffColor;
    }

    public boolean getHasOnOffWhite() {
        return getHasOnOffColor() && getIsWhite();
    }

    public boolean getHasDimmerWhite() {
        // Depends only on the two flags, unlike getHasOnOffWhite, which also requires per-channel
        // switching.
        return getIsColor() && getIsWhite();
    }

    // PHILIPS HUE CODE
    private boolean isPhilipsHueLight() {
        return "PhilipsHue".equals(getDeviceAdapter());
    }

    private boolean withColorActuator(FIUtils.WithServiceClosure<Actuator> withServiceClosure) {
        // Returns the outcome of the lookup for an actuator matching the color filter; callers
        // throw when it reports failure.
        return this.withZalnorenDeviceClassObject(Actuator.class, COLOR_ACTUATOR_ACTUATOR_UID_FILTER, withServiceClosure);
    }

    private boolean hasColorActuator() {
        return this.hasZalnorenDeviceClassObject(Actuator.class, COLOR_ACTUATOR_ACTUATOR_UID_FILTER);
    }

    private boolean hasSwitch() {
        return this.hasZalnorenDeviceClassObject(Switch.class);
    }

    private boolean withBrightnessActuator(FIUtils.WithServiceClosure<Actuator> withServiceClosure) {
        return this.withZalnorenDeviceClassObject(Actuator.class, BRIGHTESS_ACTUATOR_UID_FILTER, withServiceClosure);
    }

    private boolean hasBrightnessActuator() {
        return this.hasZalnorenDeviceClassObject(Actuator.class, BRIGHTESS_ACTUATOR_UID_FILTER);
    }

    private boolean withWhiteTemperatureActuator(FIUtils.WithServiceClosure<Actuator> withServiceClosure) {
        return this.withZalnorenDeviceClassObject(Actuator.class, COLOR_TEMPERATURE_ACTUATOR_UID_FILTER, withServiceClosure);
    }

    private boolean hasWhiteTemperatureActuator() {
        return this.hasZalnorenDeviceClassObject(Actuator.class, COLOR_TEMPERATURE_ACTUATOR_UID_FILTER);
    }

    private boolean withSwitch(FIUtils.WithServiceClosure<Switch> withServiceClosure) {
        return this.withZalnorenDeviceClassObject(Switch.class, withServiceClosure);
    }

    public final void setRgb(int red, int green, int blue) {
        setRgb(red, green, blue, true);
    }

    private void setRgb(int red, int green, int blue, boolean updateColorMode) {
        logInfo("setRgb({}, {}, {})", red, green, blue);
        // Color is refused before the range checks, so a non-color light fails even for valid
        // channel values.
        if (!getIsColor()) {
            throw new IllegalStateException("This light cannot set color. Please configure isColor "
                                            + "property to true before calling this method.");
        }
        checkInRange(Integer.valueOf(red), Integer.valueOf(0), Integer.valueOf(MAX_COLOR_VALUE_INT));
        checkInRange(Integer.valueOf(green), Integer.valueOf(0), Integer.valueOf(MAX_COLOR_VALUE_INT));
        checkInRange(Integer.valueOf(blue), Integer.valueOf(0), Integer.valueOf(MAX_COLOR_VALUE_INT));

        // Internal callers can pass false to send a color without changing the mode; the public
        // overload always passes true.
        if (updateColorMode) {
            setColorMode(ColorModeEnum.COLOR);
        }

        // The light is switched on before the color is sent, on both paths.
        switchLightOnIfNeeded();
        if (isPhilipsHueLight()) {
            boolean successful = this.withColorActuator(colorActuator -> {
                try {
                    // The actuator receives fractions 0–1, for example red 255 is sent as 1.0 and
                    // 128 as about 0.502.
                    com.zalnoren.mbs.services.units.quantity.Color colorToSet = new com.zalnoren.mbs.services.units.quantity.Color(Colors.RGB,
                            new Number[] { red / MAX_COLOR_VALUE_FLOAT, green / MAX_COLOR_VALUE_FLOAT, blue / MAX_COLOR_VALUE_FLOAT });
                    colorActuator.setValue(colorToSet);
                } catch (IOException e) {
                    logError("Impossible to change color Philips Hue", e);
                }
            });
            if (!successful) {
                throw new IllegalStateException("Impossible to change color because "
                        + "color actuator does not exist for this light.");
            }
        } else {
            // Each channel gets a percentage level: 128 becomes round(128 / 2.55) = 50.
            this.withDeviceClassObject(Dimmer.class, PREFIX_RED_DIMMER, dimmer -> dimmer.setLevel(convertColorToPercentage(red)));
            this.withDeviceClassObject(Dimmer.class, PREFIX_GREEN_DIMMER, dimmer -> dimmer.setLevel(convertColorToPercentage(green)));
            this.withDeviceClassObject(Dimmer.class, PREFIX_BLUE_DIMMER, dimmer -> dimmer.setLevel(convertColorToPercentage(blue)));
            if (getIsWhite()) {
                // The white channel takes the common part of the three channels: (200, 150, 100)
                // sends white 100, which is level 39.
                int white = Math.min(red, Math.min(green, blue));
                this.withDeviceClassObject(Dimmer.class, PREFIX_WHITE_DIMMER, dimmer -> dimmer.setLevel(convertColorToPercentage(white)));
            }
        }
    }

    private void resetTimerToRecalculateColorStatus() {
        removeTimerListener();
        addTimerListener();
    }

    private void addTimerListener() {
        Timer timer = getTimer();
        if (timer != null) {
            // Registers this light for event 10008 with the delay above; without a timer, a burst
            // of channel events is never turned into color properties.
            timer.addNotifyListener(this, 5, 0, PERIOD_TIMER_BEFORE_PROPERTY_CHANGE, 10008);
        } else {
            logger.error(this.getClass() + " : Timer reference is null.");
        }
    }

    private void removeTimerListener() {
        Timer timer = getTimer();
        if (timer != null) {
            timer.removeListener(this, 10008);
        }
    }

    private void updateColorFromColorActuator(com.zalnoren.mbs.services.units.quantity.Color newColor) {
        initRawArray();
        // Only the three color slots are overwritten, so a white level already in slot 3 survives,
        // and the properties are recomputed at once without the timer.
        System.arraycopy(convertToRGB(newColor), 0, this.raw, 0, 3);
        updateAllColors();
    }

    private void initRawArray() {
        if (this.raw == null) {
            this.raw = new int[4]; // Used to save 0-255 scale for RGB
        }
    }

    private void updateIntensity() {
        // Color lights without a dimmer have no separate brightness feedback, so intensity follows
        // the HSB brightness; other lights leave intensity to their dimmer events.
        if (getIsColor() && !getIsDimmable()) {
            Integer oldValue = this.intensity;
            this.intensity = this.hsb == null ? null : Integer.valueOf(this.hsb[2]);
            fireUpdatedValue("intensity", this.intensity, oldValue);
        }
    }

    private void updateIsIntensity() {
        boolean oldValue = this.isIntensity;
        // isWhite is not part of the rule: a light that is only white with a switch is not
        // intensity adjustable.
        this.isIntensity = this.isDimmable || this.isColor || this.isWhiteTemperature;
        fireUpdatedValue("isIntensity", this.isIntensity, oldValue);
    }

    private int[] convertToRGB(com.zalnoren.mbs.services.units.quantity.Color color) {
        Unit<com.zalnoren.mbs.services.units.quantity.Color> unit = color.getUnit();
        int[] value;
        // Actuator colors come either as HSV, with hue in degrees and the rest as 0–1 fractions,
        // or as RGB fractions; any other unit is rejected.
        if (Colors.HSV.equals(unit)) {
            float brightness = color.floatValue(2);
            // With brightness 0 the RGB would be black, and the hue would be lost in hsb; for
            // example HSV (120, 1, 0) while on uses 0.01 and gives RGB (0, 3, 0), which keeps hue
            // 120.
            if (Float.compare(brightness, 0F) == 0 && (Float.compare(color.floatValue(1), 0F) != 0) && getIsOn()) {
                brightness = 0.01F; // Keep a minimal brightness while the light is on with a non-zero saturation
            }
            Color awtColor = Color.getHSBColor(color.floatValue(0) / MAX_HUE_VALUE, color.floatValue(1), brightness);
            value = new int[] { awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue() };
        } else if (Colors.RGB.equals(unit)) {
            // RGB fractions are scaled to 0–255, so 0.5 becomes round(127.5) = 128.
            value = new int[] { Math.round(MAX_COLOR_VALUE_FLOAT * color.floatValue(0)),
                                Math.round(MAX_COLOR_VALUE_FLOAT * color.floatValue(1)),
                                Math.round(MAX_COLOR_VALUE_FLOAT * color.floatValue(2)) };
        } else {
            throw new IllegalStateException("Impossible to decode color when unit is : " + unit);
        }
        return value;
    }

    /**
     * Update several properties related to color, such as rgb, hsb, hsl, color, ...
     */
    void updateAllColors() {
        // Order matters: hsb and hsl read raw, intensity reads the new hsb, and color reads the
        // new rgb.
        updateRgbValue();
        updateHsbValue();
        updateHslValue();
        updateIntensity();
        updateColor();
    }

    /**
     * Value is in range 0 - 255.
     */
    private void updateRgbValue() {
        int[] oldValue = this.rgb == null ? null : this.rgb.clone();
        if (this.raw != null) {
            // Copies only the color slots out of raw, without the white slot, into a fresh array.
            this.rgb = new int[] { this.raw[0], this.raw[1], this.raw[2] };
        } else {
            this.rgb = null;
        }
        fireUpdatedValue("rgb", this.rgb, oldValue);
    }

    private void updateHsbValue() {
        int[] oldValue = this.hsb == null ? null : this.hsb.clone();
        if (this.raw != null) {
            // The JDK fractions become degrees and percents: raw (255, 128, 0) gives about (0.084,
            // 1, 1), stored as [30, 100, 100].
            float[] hsbvals = Color.RGBtoHSB(this.raw[0], this.raw[1], this.raw[2], null);
            this.hsb = new int[] { Math.round(hsbvals[0] * MAX_HUE_VALUE), Math.round(hsbvals[1] * MAX_PERCENTAGE_VALUE), Math.round(hsbvals[2] * MAX_PERCENTAGE_VALUE) };
        } else {
            this.hsb = null;
        }
        fireUpdatedValue("hsb", this.hsb, oldValue);
    }

    private void updateHslValue() {
        int[] oldValue = this.hsl == null ? null : this.hsl.clone();
        if (this.raw != null) {
            // Same scaling as hsb, with the HSL fractions computed by ColorUtils.
            float[] hslvals = ColorUtils.toHSLfromRGB(this.raw[0], this.raw[1], this.raw[2]);
            this.hsl = new int[] { Math.round(hslvals[0] * MAX_HUE_VALUE), Math.round(hslvals[1] * MAX_PERCENTAGE_VALUE), Math.round(hslvals[2] * MAX_PERCENTAGE_VALUE) };
        } else {
            this.hsl = null;
        }
        fireUpdatedValue("hsl", this.hsl, oldValue);
    }

    private void updateIsOnFromColorIsOnProperties() {
        Boolean isOnCalculated = calculateIsOnFromColorIsOnProperties();
        // Written through the base class method, which bypasses this class's override that would
        // drop an "isOn" update.
        super.updateBooleanState(isOnCalculated, getDefaultIsOnProperty());
    }

    private Boolean calculateIsOnFromColorIsOnProperties() {
        // Null states count as unknown: red null, green false, blue true gives true, and all
        // channels null gives null.
        Boolean isOn = aggregateIsOnState(getBooleanState("redIsOn"), getBooleanState("greenIsOn"));
        isOn = aggregateIsOnState(isOn, getBooleanState("blueIsOn"));
        if (getIsWhite()) {
            isOn = aggregateIsOnState(isOn, getBooleanState("whiteIsOn"));
        }
        return isOn;
    }

    private Boolean aggregateIsOnState(Boolean currentValue, Boolean otherValue) {
        Boolean toReturn;
        if (currentValue == null) {
            toReturn = otherValue;
        } else if (otherValue == null) {
            toReturn = currentValue;
        } else {
            // When both are known, any channel that is on makes the light on.
            toReturn = currentValue || otherValue;
        }
        return toReturn;
    }

    private void updateColor() {
        String oldValue = this.color;
        if (this.rgb != null) {
            // Formats the channels as upper-case hex: (255, 128, 0) becomes "#FF8000".
            this.color = String.format("#%02X%02X%02X", this.rgb[0], this.rgb[1], this.rgb[2]);
        } else {
            this.color = null;
        }
        fireUpdatedValue("color", this.color, oldValue);
    }

    private void internalSetWhiteTemperatureFromKelvin(int whiteTemperature) {
        logInfo("setWhiteTemperatureFromKelvin({})", whiteTemperature);
        switchLightOnIfNeeded();
        // IOExceptions are logged only; the exception below means the lookup reported that no
        // color temperature actuator matched.
        boolean successful = this.withWhiteTemperatureActuator(whiteTemperatureActuator -> {
            try {
                whiteTemperatureActuator.setValue(new Temperature(whiteTemperature, SI.KELVIN));
            } catch (IOException e) {
                logError("Impossible to change white temperature Philips Hue due to I/O error.", e);
            }
        });
        if (!successful) {
            throw new IllegalStateException("Impossible to change white temperature because "
                    + "white temperature actuator does not exist for this light.");
        }
    }

    private void internalSetWhiteTemperaturePercentage(float whiteTemperaturePercentage) {
        logInfo("setWhiteTemperaturePercentage({})", whiteTemperaturePercentage);
        // The float is truncated to a whole percent and then narrowed to byte; valid inputs are at
        // most 100, so the byte stays positive.
        this.withDeviceClassObject(Dimmer.class, PREFIX_WHITE_TEMPERATURE, dimmer -> dimmer.setLevel((byte) (int) whiteTemperaturePercentage));
    }

    private float convertWhiteTemperatureToPercentage(float whiteTemperature) {
        int min = (this.whiteTemperatureMin == null) ? DEFAULT_WHITE_TEMPERATURE_MIN : this.whiteTemperatureMin;
        int max = (this.whiteTemperatureMax == null) ? DEFAULT_WHITE_TEMPERATURE_MAX : this.whiteTemperatureMax;
        // The subtraction uses a float operand, so the division is not integer division: 3650 K
        // within 2700–6500 K gives 950 / 3800 × 100 = 25, clamped to 0–100.
        float result = ((whiteTemperature - min) / (max - min)) * 100F;
        return Math.min(100F, Math.max(0F, result));
    }

    private int convertWhiteTemperatureToKelvin(float whiteTemperaturePercentage) {
        int min = (this.whiteTemperatureMin == null) ? DEFAULT_WHITE_TEMPERATURE_MIN : this.whiteTemperatureMin;
        int max = (this.whiteTemperatureMax == null) ? DEFAULT_WHITE_TEMPERATURE_MAX : this.whiteTemperatureMax;

        // Cast to int truncates toward zero: 33.3 % within 2700–6500 K gives 2700 + 1265.4 = 3965
        // K, then clamped to [min, max].
        int whiteTemperatureToSet = (int) (min + (whiteTemperaturePercentage / 100F) * (max - min));
        return Math.max(min, Math.min(max, whiteTemperatureToSet)); // Be sure result is within [min, max]
    }

    private void updateWhiteTemperatureFromKelvin(Integer newValueKelvin) {
        Float temperaturePercentage = null;
        if (newValueKelvin != null) {
            temperaturePercentage = convertWhiteTemperatureToPercentage(newValueKelvin.floatValue());
        }
        // The Kelvin and percentage values are always stored together, and both are null when the
        // input is null.
        updateWhiteTemperatures(newValueKelvin, temperaturePercentage);
    }

    private void updateWhiteTemperatureFromPercentage(Float newValuePercentage) {
        Integer temperatureKelvin = null;
        if (newValuePercentage != null) {
            temperatureKelvin = convertWhiteTemperatureToKelvin(newValuePercentage.floatValue());
        }
        updateWhiteTemperatures(temperatureKelvin, newValuePercentage);
    }

    private void updateWhiteTemperatures(Integer newValueKelvin, Float newValuePercentage) {
        logInfo("updateWhiteTemperatures : {}", newValueKelvin, newValuePercentage);
        Integer oldValueKelvin = this.whiteTemperature;
        Float oldValuePercentage = this.whiteTemperaturePercentage;

        // The Kelvin event is fired first, then the percentage event, one after the other.
        this.whiteTemperature = newValueKelvin;
        fireUpdatedValue("whiteTemperature", this.whiteTemperature, oldValueKelvin);

        this.whiteTemperaturePercentage = newValuePercentage;
        fireUpdatedValue("whiteTemperaturePercentage", this.whiteTemperaturePercentage, oldValuePercentage);
    }

    private void updateWhiteTemperatureMin(Integer newValue) {
        logInfo("updateWhiteTemperatureMin : {}", newValue);
        Number oldValue = this.whiteTemperatureMin;
        // Rounding through float keeps ordinary Kelvin integers unchanged; the change goes out
        // through propertyChanged rather than fireUpdatedValue.
        this.whiteTemperatureMin = newValue == null ? null : Integer.valueOf(Math.round(newValue.floatValue()));
        propertyChanged("whiteTemperatureMin", this.whiteTemperatureMin, oldValue);
    }

    private void updateWhiteTemperatureMax(Integer newValue) {
        logInfo("updateWhiteTemperatureMax : {}", newValue);
        Number oldValue = this.whiteTemperatureMax;
        this.whiteTemperatureMax = newValue == null ? null : Integer.valueOf(Math.round(newValue.floatValue()));
        propertyChanged("whiteTemperatureMax", this.whiteTemperatureMax, oldValue);
    }

    /**
     * Scan current Philips Hue light to auto-detect following status :
     * <ul>
     * <li>Color availability</li>
     * <li>OnOffGlobal availability</li>
     * <li>White temperature availability</li>
     * <li>Dimmer availability</li>
     * </ul>
     * and read current values from the found actuators.
     */
    private void searchForActuatorsAndUpdateProperties() {
        // The capability flags are set before any value is read, so the reads below see the
        // detected configuration.
        autoDetectPhilipsHueLightType();

        // Each actuator is read in its own try, so a failure for one does not stop the others from
        // refreshing.
        try {
            withSwitch(switchDco -> updateBooleanStateFromSwitchDco(switchDco));
        } catch (IllegalStateException e) {
            logWarn("Impossible to get isOn property from Switch since Switch DCO couldn't be found.", e);
        }

        try {
            withColorActuator(colorActuator -> updateColorStateFromColorActuatorDco(colorActuator));
        } catch (IllegalStateException e) {
            logWarn("Impossible to update color property from Color Actuator since Color Actuator couldn't be found.", e);
        }

        try {
            withBrightnessActuator(brightnessActuator -> updateIntensityFromColorActuatorDco(brightnessActuator));
        } catch (IllegalStateException e) {
            logWarn("Impossible to update brightness property from Brightness Actuator since "
                    + "Brightness Actuator couldn't be found.", e);
        }

        try {
            withWhiteTemperatureActuator(whiteTemperatureActuator -> updateWhiteTemperatureFromWhiteTemperatureActuatorDco(whiteTemperatureActuator));
        } catch (IllegalStateException e) {
            logWarn("Impossible to update white temperature property from White Temperature Actuator"
                    + " since White Temperature Actuator couldn't be found.", e);
        }
    }

    private void autoDetectPhilipsHueLightType() {
        // A change in the color or white temperature flag also resets the color mode through the
        // internal setters.
        setIsColorInternal(hasColorActuator());
        setIsOnOffGlobalInternal(hasSwitch());
        setIsWhiteTemperatureInternal(hasWhiteTemperatureActuator());
        setIsDimmableInternal(hasBrightnessActuator());
        // The adapter path never offers a separate white channel.
        setIsWhiteInternal(false);
        updateIsIntensity();
    }

    private void updateBooleanStateFromSwitchDco(Switch switchDco) {
        try {
            // Uses this class's override: with per-channel switching, this "isOn" update is
            // dropped.
            updateBooleanState(switchDco.isOn(), "isOn");
        } catch (IOException e) {
            logError("Impossible to init ON/OFF status", e);
        }
    }

    private void updateColorStateFromColorActuatorDco(Actuator<?> colorActuator) {
        try {
            // Goes through the same path as live events: slots 0–2 of raw are filled and all color
            // properties are recomputed.
            updateColorFromColorActuator((com.zalnoren.mbs.services.units.quantity.Color) colorActuator.getValue());
        } catch (IOException e) {
            logError("Impossible to init RGB color", e);
        }
    }

    private void updateIntensityFromColorActuatorDco(Actuator<?> brightnessActuator) {
        try {
            Quantity<?> newValue = brightnessActuator.getValue();
            // The brightness value is read as a percentage and rounded, for example 73.6 becomes
            // 74.
            updateIntensityInternal(newValue == null ? null : Integer.valueOf(Math.round(((Dimensionless) newValue).floatValue())));
        } catch (IOException e) {
            logError("Impossible to init brightness value", e);
        }
    }

    private void updateWhiteTemperatureFromWhiteTemperatureActuatorDco(Actuator<?> whiteTemperatureActuator) {
        try {
            // The range bounds are stored before the current value, so the percentage of the
            // current temperature is computed against the actuator's own bounds.
            Range<?> range = whiteTemperatureActuator.getRange();
            Temperature minWhiteTemperature = (Temperature) range.getMin();
            // These bypass the min/max setters, so actuator bounds are not clamped against each
            // other.
            updateWhiteTemperatureMin(minWhiteTemperature == null ? null : (Integer) minWhiteTemperature.getValue());
            Temperature maxWhiteTemperature = (Temperature) range.getMax();
            updateWhiteTemperatureMax(maxWhiteTemperature == null ? null : (Integer) maxWhiteTemperature.getValue());

            Temperature whiteTemperatureFromActuator = (Temperature) whiteTemperatureActuator.getValue();
            updateWhiteTemperatureFromKelvin(whiteTemperatureFromActuator == null ? null : (Integer) whiteTemperatureFromActuator.getValue());
        } catch (IOException e) {
            logError("Impossible to init RGB color", e);
        }
    }

    public static byte convertColorToPercentage(int value) {
        // Result clamped to 0–100 so it fits a byte: 255 gives 100, and 128 gives round(50.2) =
        // 50.
        return (byte) Math.max(0, Math.min(MAX_PERCENTAGE_VALUE, Math.round(value / (MAX_COLOR_VALUE_FLOAT / MAX_PERCENTAGE_VALUE))));
    }

    public static int convertPercentageToColor(int value) {
        // Inverse scaling clamped to 0–255: 100 gives 255, and 50 gives round(127.5) = 128.
        return Math.max(0, Math.min(MAX_COLOR_VALUE_INT, Math.round(value * (MAX_COLOR_VALUE_FLOAT / MAX_PERCENTAGE_VALUE))));
    }

}
