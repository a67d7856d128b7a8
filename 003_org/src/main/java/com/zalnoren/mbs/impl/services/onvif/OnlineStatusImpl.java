/*
 * Polls an ONVIF device on a repeating timer by reloading its device information, and reports the
 * result to the device's connection service as online or offline. The constructor registers the
 * first timer. Each timer callback runs one check under the shared lock and registers the next
 * one, so polling continues until dispose clears the running flag and unregisters the timer. A
 * successful check also hands the status service a callback that posts a device-info event through
 * EventAdmin inside a privileged block.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.TopicPermission;

/**
 * This class is responsible for device online state
 */
public class OnlineStatusImpl implements TimerListener {
    private static final String LOG_HEADER = "[ONVIF Core][Online Status Timer]";
    /**
     * The event id is used both when registering the timer and when recognising callbacks in
     * timer.
     */
    private static final int TIMER_RENEW = 6;

    private OnvifDeviceImpl onvifDevice;
    private StatusInterface status;
    /**
     * Starts true and stays true after each successful check, but a failed check sets it false.
     * The next check then runs without switching on the thread log context.
     */
    private boolean statusChange = true;
    private boolean online;

    private boolean running;
    private Lock lock;

    /**
     * Creates the online status timer and registers it
     * @param onvifDevice represents the ONVIF device
     * @param lock the lock used for this instance
     */
    public OnlineStatusImpl(OnvifDeviceImpl onvifDevice, Lock lock) {
        this.onvifDevice = onvifDevice;
        this.lock = lock;
        // The connection service must implement StatusInterface, otherwise this cast throws
        // ClassCastException.
        this.status = (StatusInterface) onvifDevice.getConnectionService();
        Log.info(getLogHeader() + "Started Online Status Timer.");
        // The flag is set before the first registration, so the first callback is not thrown away
        // by the running check.
        this.running = true;
        Activator.registerTimer(this, Activator.onlineStatusInterval, TIMER_RENEW, 0);
    }

    private void renewAndTriggerTimer() {
        boolean postUpdatedEvent = false;
        if (statusChange) {
            Log.setCurrentThreadLogContext(true);
        }

        try {
            Log.debug(getLogHeader() + "Checking device status...");
            onvifDevice.reloadDeviceInfo();
            postUpdatedEvent = true;
            Log.debug(getLogHeader() + "Checking complete.");
            online = true;
            statusChange = true;
        } catch (OnvifException e) {
            Log.logErrorWithContext(getLogHeader() + "Cannot get Device Information from device: " + onvifDevice.optID(), e);
            online = false;
            statusChange = false;
            // Returning here still runs the finally block, so a failed check still reports offline
            // and schedules the next poll. postUpdatedEvent stays false, so no event callback is
            // passed.
            return;
        } finally {
            Log.setCurrentThreadLogContext(false);
            // The event-posting callback is passed only after a successful reload. Otherwise null
            // is passed.
            status.updateOnlineStatus(online, -1, postUpdatedEvent ? () -> postEventDeviceInfoUpdate() : null);
            Log.debug(getLogHeader() + "Registering Online Status Timer...");
            // Re-registering in finally keeps polling alive after any exception from
            // reloadDeviceInfo, whether it is checked or unchecked.
            Activator.registerTimer(this, Activator.onlineStatusInterval, TIMER_RENEW, 0);
        }
    }

    /**
     * Takes the same lock as timer, so a check already in progress finishes before running is
     * cleared. Any later callback returns at the running test.
     */
    void dispose() {
        try {
            lock.lock();
            Log.info(getLogHeader() + "Disposing Online Status Timer...");
            running = false;
            Activator.unregisterTimer(this, TIMER_RENEW);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void timer(int event) {
        try {
            lock.lock();
            if (!running) {
                return;
            }

            Log.debug(getLogHeader() + "Receiving timer event: " + event + ", running: " + running);

            // Timer events with any other id are ignored.
            if (event == TIMER_RENEW) {
                renewAndTriggerTimer();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Failures while posting are logged here and not propagated to the status service that runs
     * the callback.
     */
    void postEventDeviceInfoUpdate() {
        try {
            postEventPrivileged();
        } catch (IOException e) {
            Log.error(getLogHeader() + "Unable to process postEventDeviceInfoUpdate with privilegedAction.", e);
        }
    }

    private void postEventPrivileged() throws IOException {
        try {
            // The action runs with only the publish TopicPermission for the device-info topic. A
            // null EventAdmin causes a NullPointerException, which the catch below wraps as an
            // IOException.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    EventAdmin eventAdmin = Activator.getEventAdmin();
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("deviceId", onvifDevice.getID());
                    properties.put("deviceInfo", onvifDevice.getDeviceInfo());
                    Event event = new Event("com/zalnoren/mbs/services/onvif/deviceinfo", properties);
                    eventAdmin.postEvent(event);
                    return null;
                }
            }, null, new TopicPermission("com/zalnoren/mbs/services/onvif/deviceinfo", "publish"));
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private String getLogHeader() {
        // The hash code keeps the log lines of separate timer instances for the same device apart.
        return LOG_HEADER + "[" + hashCode() + "][" + onvifDevice.optID() + "] ";
    }
}
