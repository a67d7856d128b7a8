package com.zalnoren.mbs.services.philipshue;

public interface PhilipsHueLight extends PhilipsHueDevice {

    /**
     * toString gives the display label ("On", "Off"), not the constant name.
     */
    enum State { ON("On"), OFF("Off") ;
        private String string;

        private State(String string) {
            this.string = string;
        }

        @Override public String toString() {
            return string;
        }

    }

    String STATE = "state";
    State getState();
    void setState(State state) throws PhilipsHueException;

    /**
     * Light's type based on color capabilities
     * */
    enum LightType { COLOR_LIGHT("Color light"), CT_LIGHT("Color temperature light"), CT_COLOR_LIGHT("Extended color light"), DIM_LIGHT("Dimmable light"), ON_OFF_LIGHT("On/Off light"), UNKNOWN_LIGHT("Unknown light")
        ;
        private String string;

        private LightType(String string) {
            this.string = string;
        }

        @Override public String toString() {
            return string;
        }

    }

    /**
     * The flags below state which setters a light supports, so check them before calling setHsb,
     * setColorTemperature or setBrightness.
     */
    String LIGHT_TYPE = "lightType";
    LightType getLightType();

    /**
     * The manufacturer's name
     * */
    String MANUFACTURER = "manufacturer";
    String getManufacturer();

    /**
     * The model's name
     * */
    String MODEL = "model";
    String getModel();

    /**
     * Light's version */
    String VERSION = "version";
    String getVersion();

    /**
     * Determines whether the light supports brightness level changes
     * */
    String BRIGHTNESS_SUPPORTED = "brightnessSupported";
    boolean isBrightnessSupported();
    /**
     * Determines whether the light supports color changes
     * */
    String COLOR_SUPPORTED = "colorSupported";
    boolean isColorSupported();

    /**
     * Determines whether the light supports ct (color temperature) changes
     * */
    String COLOR_TEMPERATURE_SUPPORTED = "colorTemperatureSupported";
    boolean isColorTemperatureSupported();

    /**
     * Get/Set color in HSB (HSV) color scheme. */
    String HSB = "hsb";
    HSB getHsb() throws PhilipsHueException;
    void setHsb(HSB hsb) throws PhilipsHueException;

    /**
     * Constants specifying min and max allowed values for color temperature */
    int COLOR_TEMPERATURE_MIN_VALUE = 153;
    /**
     * Allowed color temperature range is 153 to 500 inclusive; setColorTemperature takes values in
     * these units.
     */
    int COLOR_TEMPERATURE_MAX_VALUE = 500;

    /**
     * Get/Set color temperature. */
    String COLOR_TEMPERATURE = "colorTemperature";
    int getColorTemperature() throws PhilipsHueException;
    void setColorTemperature(int ct) throws PhilipsHueException;

    /**
     * Constants specifying min and max allowed values for brightness */
    int BRIGHTNESS_MIN_VALUE = 1;
    /**
     * Brightness 0 is outside the range; use setState(OFF) to switch a light off instead of
     * dimming to zero.
     */
    int BRIGHTNESS_MAX_VALUE = 254;

    /**
     * Get/Set brightness value.
     * Brightness values vary between [1, 254], where 1 is the min. brightness value and 254 is the max. brightness value
     * */
    String BRIGHTNESS = "brightness";
    int getBrightness() throws PhilipsHueException;
    void setBrightness(int brightness) throws PhilipsHueException;

    /**
     * Get/Set light alert state.
     * */
    enum LightAlert { NONE, SELECT, LONG_SELECT }
    /**
     * SELECT and LONG_SELECT are the alert modes besides NONE.
     */
    String LIGHT_ALERT = "lightAlert";
    LightAlert getLightAlert();
    void setLightAlert(LightAlert lightAlert) throws PhilipsHueException;

    /**
     * Get/Set light effect.
     * */
    enum LightEffect { NONE, COLOR_LOOP }
    /**
     * NONE leaves the color as set; COLOR_LOOP is the only effect defined here.
     */
    String LIGHT_EFFECT = "lightEffect";
    LightEffect getLightEffect();
    void setLightEffect(LightEffect lightEffect) throws PhilipsHueException;
}
