/*
 * Keeps a bundle-wide default BluetoothLEController and the current Timer in static fields so that
 * the package's classes can read them through the static getters. Two ServiceTrackers opened in
 * start keep these fields up to date. A controller whose HCI property matches HCI_DEFAULT is
 * preferred; otherwise the first one seen is kept. start opens both trackers before it constructs
 * PCommands, and stop undoes this in reverse order.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import com.zalnoren.mbs.services.btle.BluetoothLEController;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator {

    /**
     * Read once when the class loads, with "hci0" as the fallback, and compared with each
     * controller's "HCI" service property.
     */
    private static final String HCI_DEFAULT = System.getProperty("bluetoothle.controller.hci", "hci0");

    static BundleContext bc;

    private static Timer timer;

    private ServiceTracker<BluetoothLEController, BluetoothLEController> controllersTracker;
    private PCommands commands;
    private ServiceTracker<Timer, Timer> timerTracker;
    private static BluetoothLEController controller = null;

    @Override
    public void start(BundleContext bc) throws Exception {
        Activator.bc = bc;

        controllersTracker = new ServiceTracker(bc, BluetoothLEController.class, new ServiceTrackerCustomizer<BluetoothLEController, BluetoothLEController>() {

            @Override
            public BluetoothLEController addingService(ServiceReference<BluetoothLEController> reference) {
                BluetoothLEController service = Activator.bc.getService(reference);

                Object hci = reference.getProperty("HCI");

                // The first tracked controller becomes the default, and a later one replaces it
                // only on an HCI match. For example, hci1 then hci0 ends with hci0, while hci0
                // then hci1 keeps hci0.
                if (Activator.controller == null || HCI_DEFAULT.equals(hci)) {
                    Activator.controller = service;
                }

                return service;
            }

            @Override
            public void modifiedService(ServiceReference<BluetoothLEController> reference, BluetoothLEController service) {
            }

            @Override
            public void removedService(ServiceReference<BluetoothLEController> reference, BluetoothLEController service) {
                Activator.bc.ungetService(reference);

                if (service == Activator.controller) {
                    // Only losing the current default starts a new choice, and the replacement is
                    // whatever getService returns, which may be null.
                    Activator.controller = (controllersTracker == null) ? null : controllersTracker.getService();
                }
            }

        });
        controllersTracker.open();

        timerTracker = new ServiceTracker(bc, Timer.class, new ServiceTrackerCustomizer<Timer, Timer>() {

            @Override
            public Timer addingService(ServiceReference<Timer> reference) {
                Activator.timer = bc.getService(reference);

                return Activator.timer;
            }

            @Override
            public void modifiedService(ServiceReference<Timer> reference, Timer service) {

            }

            @Override
            public void removedService(ServiceReference<Timer> reference, Timer service) {
                Activator.bc.ungetService(reference);

                // Any removal clears the field, so getTimer returns null until the tracker adds
                // another Timer.
                Activator.timer = null;
            }

        });
        timerTracker.open();

        // Opening a tracker reports services that are already registered, so by this point the
        // controller and timer fields reflect them.
        commands = new PCommands(bc);
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        // Commands are torn down first, while the trackers are still open.
        if(commands != null) {
            commands.deinit();
            commands = null;
        }

        if(controllersTracker != null) {
            controllersTracker.close();
            controllersTracker = null;
        }

        if(timerTracker != null) {
            timerTracker.close();
            timerTracker = null;
        }

        Activator.bc = null;
    }

    static BluetoothLEController getDefaultController() {
        return controller;
    }

    static void setDefaultController(BluetoothLEController c) {
        controller = c;
    }

    static Timer getTimer() {
        return timer;
    }

}
