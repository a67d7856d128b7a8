package com.welvera.domovea.devices.commands.impl;

import com.welvera.domovea.devices.commands.DeviceCommandUtils;
import com.welvera.domovea.devices.enums.ShutterOpenStateEnum;
import com.welvera.domovea.devices.functional.Light;
import com.welvera.domovea.devices.functional.ShutterBlinds;
import com.welvera.domovea.helper.service.JsonHelperService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class simulates a heavy user activity on devices. Uses lights, shutters
 * and blinds.
 *
 */
public class StressJob implements Runnable {

    /**
     * Runs an endless loop toggling stress-tagged lights and shutters every ten seconds until
     * stop() is called.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    private static final String HEADER_STRESSJOB = "STRESSJOB (from devices commands)\t-> ";
    private static final String STRESSJOB_TAG = "STRESSJOB";
    private static final String DEVICETYPE_LIGHT = "LIGHT";
    private static final String DEVICETYPE_SHUTTER_BLINDS = "SHUTTER_BLINDS";
    /**
     * Pause between two stress rounds: 10 s.
     */
    private static final long STRESS_DELAY = 10000L;
    /**
     * Pause between two working-hours checks while idle: 60 s.
     */
    private static final long CHECK_DATETIME_DELAY = 60000L;

    /**
     * Written by stop() from another thread and read by the loop in run(); it is not volatile, so
     * the loop may not see the change promptly.
     */
    private boolean stressRunning;

    private final boolean stressDuringWorkingHours;
    private final boolean stressLights;
    private final boolean stressDimmableLights;
    private final boolean stressShutters;
    private BundleContext bundleContext;

    /**
     * True only during the first round, so every device starts from a known state: lights off,
     * dimmable lights on, shutters opened.
     */
    private boolean firstRun;

    /**
     * Create a new StressJob on lights, shutters and blinds.
     *
     * Same as calling {@link #StressJob(BundleContext, boolean, boolean, boolean, boolean)} with stressDuringWorkingHours=false.
     *
     * @param bundleContext The bundle context.
     */
    public StressJob(BundleContext bundleContext) {
        this(bundleContext, false);
    }

    /**
     * Create a new StressJob on lights, shutters and blinds.
     *
     * Same as calling {@link #StressJob(BundleContext, boolean, boolean, boolean, boolean)} with
     * stressLights=true, stressDimmableLights=false and stressShutters=false
     *
     * @param bundleContext The bundle context.
     * @param stressDuringWorkingHours If true, then the stress job will run all
     *                                 the time (even during working hours).
     */
    public StressJob(BundleContext bundleContext, boolean stressDuringWorkingHours) {
        this(bundleContext, stressDuringWorkingHours, true, false, false);
    }



    /**
     * Create a new StressJob on lights, shutters and blinds.
     *
     * @param bundleContext The bundle context.
     * @param stressDuringWorkingHours If true, then the stress job will run all
     *                                 the time (even during working hours). If
     *                                 false, the stress will not run during
     *                                 working hours.
     * @param stressLights If true, then the stress job will run on light. If
     *                                 false, the stress will not run on light
     *                                 devices.
     * @param stressDimmableLights If true, then the stress job will change the
     *                                 intensity of dimmable lights.
     * @param stressShutters If true, then the stress job will run on shutters. If
     *                                 false, the stress will not run on shutter
     *                                 devices.
     */
    public StressJob(BundleContext bundleContext, boolean stressDuringWorkingHours, boolean stressLights, boolean stressDimmableLights,
            boolean stressShutters) {
        this.bundleContext = bundleContext;
        this.stressDuringWorkingHours = stressDuringWorkingHours;
        this.stressLights= stressLights;
        this.stressDimmableLights= stressDimmableLights;
        this.stressShutters= stressShutters;
    }

    @Override
    public void run() {
        stressRunning = true;
        firstRun = true;

        try {
            while (stressRunning) {
                // Runs each round unless working hours apply and stressDuringWorkingHours is
                // false.
                if (stressDuringWorkingHours || !isDuringWorkingHours()) {
                    stressLights();
                    stressDimmableLights();
                    stressShutters();
                    firstRun = false;
                    // An interrupt during either sleep ends the loop through the catch below.
                    Thread.sleep(STRESS_DELAY);
                } else {
                    // STRESSJOB should not run during working hours, simply wait for end of working hours
                    Thread.sleep(CHECK_DATETIME_DELAY);
                }
            }
        } catch (InterruptedException | InvalidSyntaxException | IOException e) {
            logger.warn(HEADER_STRESSJOB + "Exception raised : " + e.getMessage(), e);
        }
    }

    /**
     * Ends the loop after the current round and removes the devices tagged for the stress job;
     * throws IllegalStateException if no JsonHelperService is available.
     */
    public void stop() {
        stressRunning = false;
        JsonHelperService jsonHelperService = getJsonHelperServiceOrThrowException();
        jsonHelperService.removeDevicesWithTag(STRESSJOB_TAG);
    }

    private boolean isDuringWorkingHours() {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // Monday to Friday, 06:00 up to 20:59 in the default time zone and locale.
        return (dayOfWeek!=Calendar.SATURDAY && dayOfWeek!=Calendar.SUNDAY && hourOfDay>=6 && hourOfDay<=20);
    }

    private void stressLights() throws InvalidSyntaxException, IOException {
        if (stressLights) {
            List<Light> lights = collectOrCreateLights();
            for (Light light : lights) {
                Boolean isOn = light.getIsOn();
                // Switches lights on only when they are known to be off; a null state or the first
                // round switches them off.
                if (!firstRun && isOn != null && isOn == false) {
                    logger.info(HEADER_STRESSJOB + "{} : switchOn()", light.getUID());
                    light.switchOn();
                } else {
                    logger.info(HEADER_STRESSJOB + "{} : switchOff()", light.getUID());
                    light.switchOff();
                }
            }
        }
    }

    private void stressDimmableLights() throws InvalidSyntaxException, IOException {
        if (stressDimmableLights) {
            List<Light> lights = collectOrCreateLights();
            for (Light light : lights) {
                boolean isDimmable = light.getIsDimmable();
                if (isDimmable) {
                    Boolean isOn = light.getIsOn();
                    // An unknown state or the first round switches the light on instead of
                    // changing its intensity.
                    if (firstRun || isOn == null || isOn == false) {
                        logger.info(HEADER_STRESSJOB + "{} : switchOn()", light.getUID());
                        light.switchOn();
                    } else {
                        Integer intensity = light.getIntensity();
                        // Steps the intensity by 25 and wraps modulo 101, e.g. 50, 75, 100, 24,
                        // 49; a null intensity restarts at 50.
                        intensity = (intensity == null) ? 50 : ((intensity + 25) % 101);
                        logger.info(HEADER_STRESSJOB + "{} : setIntensity({})", light.getUID(), intensity);
                        light.setIntensity(intensity);
                    }
                }

            }
        }
    }

    private void stressShutters() throws InvalidSyntaxException {
        if (stressShutters) {
            List<ShutterBlinds> shutterBlinds = collectShutterBlinds();
            for (ShutterBlinds shutterBlind : shutterBlinds) {
                // Other shutter types fall through without action.
                switch (shutterBlind.getShutterType()) {
                case SHUTTER_BLINDS:
                    Integer slatsAngle = shutterBlind.getSlatsAngle();
                    // Same 25-step cycle over 0 to 100 as the light intensity, starting at 50 when
                    // unknown.
                    slatsAngle = (slatsAngle == null) ? 50 : ((slatsAngle + 25) % 101);
                    logger.info(HEADER_STRESSJOB + "{} : setSlatsAngle({})", shutterBlind.getUID(), slatsAngle);
                    shutterBlind.setSlatsAngle(slatsAngle);
                    break;
                case SHUTTER_EXTENDED:
                    Integer position = shutterBlind.getPosition();
                    position = (position == null) ? 50 : ((position + 25) % 101);
                    logger.info(HEADER_STRESSJOB + "{} : setPosition({})", shutterBlind.getUID(), position);
                    shutterBlind.setPosition(position);
                    break;
                case SHUTTER:
                    openOrCloseShutter(shutterBlind);
                    break;
                }
            }
        }
    }

    private void openOrCloseShutter(ShutterBlinds shutterBlind) {
        ShutterOpenStateEnum openState = shutterBlind.getOpenState();
        // Treating the first round and an unknown state as partially open makes the shutter open.
        openState = firstRun || openState==null ? ShutterOpenStateEnum.PARTIALLY_OPEN : openState;
        // Open states not listed here leave the shutter untouched.
        switch (openState) {
        case PARTIALLY_OPEN:
        case FULLY_CLOSED:
            logger.info(HEADER_STRESSJOB + "{} : open()", shutterBlind.getUID());
            shutterBlind.open();
            break;
        case FULLY_OPEN:
            logger.info(HEADER_STRESSJOB + "{} : close()", shutterBlind.getUID());
            shutterBlind.close();
            break;
        }
    }

    /**
     * Reuses the stress-tagged lights if any are registered, so they are created only once across
     * rounds.
     */
    private List<Light> collectOrCreateLights() throws InvalidSyntaxException, IOException {
        List<Light> lights = collectLights();

        // it seems that lights have already been created, just return them
        if (lights != null && !lights.isEmpty()) {
            return lights;
        }

        // no lights exist, create them
        return createLights();
    }

    // Creates 20 lights tagged for the stress job from the light JSON files of this bundle.
    private List<Light> createLights() throws IOException {
        JsonHelperService jsonHelperService = getJsonHelperServiceOrThrowException();
        List<Light> lights = new ArrayList<>();
        // Files are named light01.json to light20.json at the bundle root.
        for (int i = 1; i <= 20; i++) {
            String lightFile = String.format(Locale.ENGLISH, "/light%1$02d.json", i);
            logger.info("Creating a light from file [{}] ...", lightFile);
            URL url = getBundleContext().getBundle().getResource(lightFile);
            // If a file is missing the URL is null; each created device is tagged so collectLights
            // and stop() can find it.
            lights.add((Light) jsonHelperService.createDevice(url, STRESSJOB_TAG));
        }
        return lights;
    }

    private JsonHelperService getJsonHelperServiceOrThrowException() {
        JsonHelperService jsonHelperService = DeviceCommandUtils.getService(getBundleContext(), JsonHelperService.class);
        if (jsonHelperService == null) {
            throw new IllegalStateException("Impossible to find a JsonHelperService to create lights. "
                    + "Please check if device helper bundle is installed and active, then retry.");
        }
        return jsonHelperService;
    }

    private List<Light> collectLights() throws InvalidSyntaxException {
        // Matches only services tagged both as a light and as part of the stress job.
        return DeviceCommandUtils.collectServices(getBundleContext(), "(&(tags=" + DEVICETYPE_LIGHT + ")(tags="
                + STRESSJOB_TAG + "))", Light.class);
    }

    private List<ShutterBlinds> collectShutterBlinds() throws InvalidSyntaxException {
        // Matches only services tagged both as shutter blinds and as part of the stress job; these
        // are never created here, only found.
        return DeviceCommandUtils.collectServices(getBundleContext(), "(&(tags=" + DEVICETYPE_SHUTTER_BLINDS
                + ")(tags=" + STRESSJOB_TAG + "))", ShutterBlinds.class);
    }

    private BundleContext getBundleContext() {
        return bundleContext;
    }

}
