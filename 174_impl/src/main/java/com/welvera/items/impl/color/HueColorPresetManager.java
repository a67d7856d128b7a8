/*
 * Watches color actuators, and for each one whose device has the adapter name checked in
 * addingService it builds a preset item from stored presets and registers it. When the actuator
 * leaves, its item is unregistered. Presets are converted between the HSV colors the items hold
 * and packed RGB ints for storage, and every minute stored records of lights with no item here are
 * deleted. init only acts when not yet started, and dispose releases storage and the backup
 * provider only while the bundle is stopping, so restore can cycle the manager through dispose and
 * init.
 */
package com.welvera.items.impl.color;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.units.quantity.Color;
import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the color hue lights and registers a {@link HueColorPresetImpl} for each of them.
 */
public class HueColorPresetManager implements ServiceTrackerCustomizer<Actuator, Actuator>, TimerListener {
    /**
     * Selects actuator services whose da.quantity property names the Color class.
     */
    private final String FILTER = "(&(" + Constants.OBJECTCLASS + "=" + Actuator.class.getName() + ")" +
        "(" + "da.quantity" + "=" + Color.class.getName() + "))";

    private ServiceTracker fiTracker;
    private final BundleContext context;

    /**
     * Keyed by actuator uid; the timer uses these keys to decide which stored records are still in
     * use.
     */
    private final Map<String, HueColorPresetImpl> uidLightToColorPreset = new HashMap<>();

    private FunctionalItemAdminSpi functionalItemAdminSpi;

    private HueColorPresetStorage storage;

    /**
     * Registered once in the constructor and kept across dispose and init cycles until the bundle
     * stops.
     */
    private ServiceRegistration<BackupProvider> backupRegistration;

    private Timer timer;

    /**
     * True between a successful init and the next dispose; it stops a second tracker or timer
     * listener from being added.
     */
    private boolean init;

    /**
     * Constructor for a new HueColorPresetManager.
     *
     * @param context the BundleContext
     * @param functionalItemAdminSpi the FunctionalItemAdminSpi
     * @param timer the Timer
     */
    public HueColorPresetManager(BundleContext context, FunctionalItemAdminSpi functionalItemAdminSpi, Timer timer) {
        this.context = context;
        this.functionalItemAdminSpi = functionalItemAdminSpi;
        this.timer = timer;
        // Storage opens its own database tracker here, so presets can be read as soon as actuators
        // arrive.
        this.storage = new HueColorPresetStorage(context, this);
        this.backupRegistration = context.registerService(BackupProvider.class, storage, null);
    }

    /**
     * Sets the FunctionalItemAdminSpi the next init registers the preset items with.
     *
     * @param functionalItemAdminSpi the FunctionalItemAdminSpi
     */
    public synchronized void setFunctionalItemAdminSpi(FunctionalItemAdminSpi functionalItemAdminSpi) {
        this.functionalItemAdminSpi = functionalItemAdminSpi;
    }

    /**
     * Initializes the HueColorPresetManager by adding a service tracker to track all the hue lights registered
     * and also registers for a TimerListener to automatically check for device records that are no more
     * associated to actual hue lights registered inside FiM.
     */
    public synchronized void init() {
        if (!init) {
            try {
                // From here on, a restore stops and restarts this manager around the database
                // restore.
                storage.markRegistred();

                fiTracker = new ServiceTracker(context, context.createFilter(FILTER), this);
                // Opening hands already registered color actuators to addingService right away.
                fiTracker.open();

                // check for orphaned records every 60 seconds
                timer.addNotifyListener(this, 5, 0, 60000L, -1);

                // Set only after the tracker and timer listener are in place; a filter syntax
                // error leaves it false so a later init tries again.
                init = true;
            } catch (InvalidSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the HueColorPresetManager by cleaning / disposing up all the currently opened resources
     * and unregistering all the associated HueColorPresetImpl objects.
     */
    public synchronized void dispose() {
        if (init) {
            // The listener was added only by a successful init, so it is removed only then.
            timer.removeListener(this, -1);
        }

        if (fiTracker != null) {
            fiTracker.close();
        }

        for (HueColorPresetImpl hueColorPreset : uidLightToColorPreset.values()) {
            hueColorPreset.unregister();
        }

        uidLightToColorPreset.clear();

        // Storage and the backup provider survive a dispose caused by restore or SPI loss, and are
        // released only on bundle stop.
        if (context.getBundle().getState() == Bundle.STOPPING && backupRegistration != null) {
            if (backupRegistration != null) {
                backupRegistration.unregister();
                backupRegistration = null;
            }
            if (storage != null) {
                storage.close();
                storage = null;
            }
        }

        init = false;
    }

    @Override
    public synchronized Actuator addingService(ServiceReference<Actuator> reference) {
        Actuator actuator = context.getService(reference);
        if (actuator != null) {
            // The actuator's device.uid attribute links it to its device item; an actuator without
            // it gets no preset item.
            String atr = (String) actuator.getAttributes().get("device.uid");
            if (atr != null) {
                try {
                    Collection<ServiceReference<FunctionalItem>> serviceReferences =
                        context.getServiceReferences(FunctionalItem.class, "(uid=" + atr + ")");
                    for (ServiceReference<FunctionalItem> deviceServiceReference : serviceReferences) {
                        FunctionalItem device = context.getService(deviceServiceReference);
                        if ("PhilipsHue".equals(device.getAttributes().get("adapter.name"))) {
                            String uid = actuator.getUID();
                            Map<Integer, Color> presetMap = loadPresets(uid);
                            // The preset item keeps the actuator to read and set its color, and
                            // keeps this manager to persist changes.
                            HueColorPresetImpl hueColorPreset = new HueColorPresetImpl(uid, presetMap, actuator, this);
                            hueColorPreset.register(context, functionalItemAdminSpi);
                            uidLightToColorPreset.put(uid, hueColorPreset);
                            break;
                        }
                    }
                } catch (InvalidSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        return actuator;
    }

    @Override
    public void modifiedService(ServiceReference<Actuator> ref, Actuator actuator) {
        //do nothing
    }

    @Override
    public synchronized void removedService(ServiceReference<Actuator> ref, Actuator actuator) {
        // Removed by the actuator uid, the same key used when the item was added.
        HueColorPresetImpl hueColorPreset = uidLightToColorPreset.remove(actuator.getUID());
        if (hueColorPreset != null) {
            hueColorPreset.unregister();
        }
    }

    /**
     * Stores all the RGB color presets via the HueColorPresetStorage associated.
     *
     * @param uid associated hue light uid for referencing inside the HueColorPresetStorage
     * @param presetMap all the color presets contained inside a map
     */
    public void savePresets(String uid, Map<Integer, Color> presetMap) {
        // Always writes ten entries; an empty slot becomes 0, which loadPresets reads back as
        // empty.
        int[] presetsRaw = new int[10];
        for (int i = 0; i < presetsRaw.length; i++) {
            Color color = presetMap.get(i);
            presetsRaw[i] = getRGBColorValue(color);
        }
        storage.savePresets(uid, presetsRaw);
    }

    private Map<Integer, Color> loadPresets(String uid) {
        int[] colorPresetsRaw = storage.loadPresets(uid);
        Map<Integer, Color> colorPresets = new HashMap<>();
        if (colorPresetsRaw != null) {
            // Stops at ten entries even if the stored array is longer.
            for (int i = 0; i < colorPresetsRaw.length && i < 10; i++) {
                int colorRaw = colorPresetsRaw[i];
                // 0 marks an empty slot. A saved color is never 0 because HSBtoRGB sets the alpha
                // byte, so even black packs to 0xff000000.
                if (colorRaw != 0) {
                    colorPresets.put(i, new Color(colorRaw, Colors.RGB).to(Colors.HSV));
                }
            }
        }
        return colorPresets;
    }

    private int getRGBColorValue(Color colorValue) {
        int rgb = 0;
        if (colorValue != null) {
            // Component 0 is divided by 360 to give the hue fraction HSBtoRGB takes, and
            // components 1 and 2 are passed as saturation and brightness. Example: hue 120,
            // saturation 1, value 1 packs to 0xff00ff00.
            float h = colorValue.floatValue(0) / 360;
            float s = colorValue.floatValue(1);
            float v = colorValue.floatValue(2);
            rgb = java.awt.Color.HSBtoRGB(h, s, v);
        }
        return rgb;
    }

    @Override
    public void timer(int event) {
        // Runs every minute; any stored record whose uid has no registered preset item at that
        // moment is deleted.
        List<String> storedHueLightUIDs = storage.getStoredHueLightUIDs();
        for (String uid : storedHueLightUIDs) {
            if (!uidLightToColorPreset.containsKey(uid)) {
                storage.deleteHueLightPresetRecord(uid);
            }
        }
    }
}
