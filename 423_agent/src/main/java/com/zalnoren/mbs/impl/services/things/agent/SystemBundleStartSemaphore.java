/*
 * Calls activator.start once the framework is up. The listener is added before the system bundle's
 * state is checked, so a STARTED event between the check and the add is not missed, and fire lets
 * start run only once.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * Defers the agent's start until the framework has started: at once if the system bundle is
 * already active, else on the framework's STARTED event.
 */
class SystemBundleStartSemaphore implements BundleActivator, FrameworkListener {

    private final Activator activator;
    /**
     * Set in start and read by fire, which may run on the framework's event thread.
     */
    private volatile BundleContext bc;
    private boolean started;

    SystemBundleStartSemaphore(Activator activator) {
        this.activator = activator;
    }

    @Override
    public void start(BundleContext bc) {
        this.bc = bc;
        bc.addFrameworkListener(this);
        if (bc.getBundle(0).getState() == Bundle.ACTIVE) {
            fire();
        }
    }

    @Override
    public void stop(BundleContext bc) {
        bc.removeFrameworkListener(this);
    }

    @Override
    public void frameworkEvent(FrameworkEvent event) {
        if (event.getType() == FrameworkEvent.STARTED) {
            fire();
        }
    }

    private void fire() {
        // Both start and the event thread can get here; the started flag, set under the lock, lets
        // only the first call through, and activator.start then runs outside the lock.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        bc.removeFrameworkListener(this);
        activator.start();
    }
}
