/*
 * Runs ONVIF device discovery. It first checks that the configured local address and multicast
 * port can be bound, then starts a DiscoveryBroadcastThread on the thread pool. The broadcast is
 * repeated each time the interval timer fires while discovery is active. An optional timeout timer
 * ends discovery automatically. Broadcast threads report devices through addDiscoveredDevice,
 * which appends them to a synchronized list and posts an event. Start and stop also post the
 * discovery state through EventAdmin whenever it is available.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.OnvifDiscoveredDevice;
import com.zalnoren.mbs.services.onvif.OnvifDiscovery;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.util.timer.TimerListener;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class OnvifDiscoveryServiceImpl implements OnvifDiscovery, TimerListener {
    /**
     * These two ids tell apart the two timers registered on this single listener: the one-shot
     * timeout and the repeating broadcast interval.
     */
    private static final int TIMER_DISCOVERY_FINISH = 0;
    private static final int TIMER_DISCOVERY_BROADCAST_INTERVAL = 1;

    private DiscoveryBroadcastThread broadcast;
    private boolean discovering;
    private boolean isDiscoveryTemporary;

    private int intervalMilliseconds;
    private LinkedList<OnvifDiscoveredDevice> discoveredDevices;
    private Configuration configuration;

    private static final String THREAD_POOL_SERVICE_NOT_FOUND =
            "Thread Pool Manager Service is not running, cannot start the discovery!";

    public OnvifDiscoveryServiceImpl(Configuration configuration) {
        discoveredDevices = new LinkedList<>();
        this.configuration = configuration;
        discovering = false;
        isDiscoveryTemporary = false;
        // The interval in milliseconds comes from a system property with a default of 60000. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException from the
        // constructor.
        String interval = System.getProperty("onvif.discovery.broadcast.interval",
                String.valueOf(60000));
        intervalMilliseconds = Integer.valueOf(interval);
    }

    /**
     * Stopping first unregisters both timers and posts a false state, and only then is the device
     * list emptied.
     */
    protected void dispose() {
        stopDiscovery();
        cleanDiscoveredDevices();
    }

    @Override
    public boolean isDiscovering() {
        return discovering;
    }

    @Override
    public void startDiscovery(long timeout) throws OnvifException {
        // Validation runs before anything is registered, so an unbindable address fails without
        // leaving any timer behind.
        validateDiscoveryConfiguration();
        Log.debug("ONVIF Discovery starting...");

        if (Activator.getThreadPoolManager() != null) {
            // A timeout of zero or less registers no finish timer, and discovery then runs until
            // stopDiscovery is called.
            if (timeout > 0) {
                Activator.registerTimer(this, timeout, TIMER_DISCOVERY_FINISH, 0);
                isDiscoveryTemporary = true;
            }
            runBroadcastThread();
            discovering = true;
            Log.info("ONVIF Discovery state changed to " + discovering);
            postEventDiscoveryStateChanged(true);
        } else {
            throw new OnvifException(THREAD_POOL_SERVICE_NOT_FOUND, null);
        }
    }

    @Override
    public void stopDiscovery() {
        // The interval timer is removed before the broadcast is stopped, so no new broadcast
        // thread is started during the shutdown.
        Activator.unregisterTimer(this, TIMER_DISCOVERY_BROADCAST_INTERVAL);
        if (broadcast != null) {
            Log.debug("Onvif Discovery broadcast peridical timer stopped!");
            broadcast.stopBroadcasting();
            broadcast = null;
        }
        // The finish timer is unregistered only when one was registered for a timed discovery.
        if (isDiscoveryTemporary) {
            Activator.unregisterTimer(this, TIMER_DISCOVERY_FINISH);
            Log.debug("Onvif Discovery stop timer stopped!");
        }
        // The false state event is posted on every call, even when discovery was not running.
        discovering = false;
        Log.info("ONVIF Discovery state changed to " + discovering);
        postEventDiscoveryStateChanged(false);
    }

    @Override
    public List<OnvifDiscoveredDevice> getDiscoveredDevices() {
        synchronized (discoveredDevices) {
            // Returns a read-only snapshot copied under the lock, so callers can iterate it while
            // broadcast threads keep adding devices.
            return Collections.unmodifiableList(new LinkedList<>(discoveredDevices));
        }

    }

    public void addDiscoveredDevice(OnvifDiscoveredDevice discoveredOnvifDevice) {
        synchronized (discoveredDevices) {
            discoveredDevices.add(discoveredOnvifDevice);
        }
        // The event is posted outside the lock, so a slow EventAdmin does not hold up other
        // threads adding devices.
        postEventDiscoveredDevice(discoveredOnvifDevice);
    }

    public void cleanDiscoveredDevices() {
        synchronized (discoveredDevices) {
            discoveredDevices.clear();
        }
    }

    @Override
    public void timer(int eventType) {
        if (TIMER_DISCOVERY_FINISH == eventType) {
            Log.debug("Timer GLOBAL Discovery timeout. Threads stopped!");
            // The flag is cleared first so that stopDiscovery does not try to unregister the
            // finish timer, which has just fired.
            isDiscoveryTemporary = false;
            stopDiscovery();
        } else if (TIMER_DISCOVERY_BROADCAST_INTERVAL == eventType) {
            // An interval callback that arrives after discovery has ended only repeats the
            // cleanup.
            if (!discovering) {
                stopDiscovery();
            } else {
                try {
                    // Each interval starts a new broadcast thread, and runBroadcastThread
                    // registers the interval timer again, which is how the repetition continues.
                    runBroadcastThread();
                } catch (OnvifException e) {
                    Log.error("ONVIF Discovery periodical timer error", e);
                    stopDiscovery();
                }
            }
        }
    }

    private void runBroadcastThread() throws OnvifException {
        broadcast = new DiscoveryBroadcastThread(this, configuration);
        // Run DiscoveryThread thread
        Activator.getThreadPoolManager().execute(broadcast,
                5, "ONVIF Discovery Broadcast Thread.");
        // Registering after every launch makes the broadcast repeat. With the default of 60000, a
        // new broadcast starts about once a minute.
        Activator.registerTimer(this, intervalMilliseconds, TIMER_DISCOVERY_BROADCAST_INTERVAL, 0);
        Log.debug("ONVIF Discovery Broadcast Thread started.");
    }

    /**
     * When no EventAdmin is available, the state change is only logged and no event is posted.
     */
    private void postEventDiscoveryStateChanged(boolean currentState) {
        EventAdmin ea = Activator.getEventAdmin();
        if (ea != null) {
            HashMap<String, Boolean> properties = new HashMap<>();
            properties.put("Discovering", currentState);
            Event event = new Event("com/zalnoren/mbs/services/onvif/discovery", properties);
            ea.postEvent(event);
        }
    }


    private void postEventDiscoveredDevice(OnvifDiscoveredDevice device) {
        EventAdmin ea = Activator.getEventAdmin();
        if (ea != null) {
            HashMap<String, OnvifDiscoveredDevice> properties = new HashMap<>();
            properties.put("DiscoveredDevice", device);
            Event event = new Event("com/zalnoren/mbs/services/onvif/discovered", properties);
            ea.postEvent(event);
        }
    }

    private void validateDiscoveryConfiguration() throws OnvifException {
        String localAddress = configuration.getDiscoveryLocalAddress();
        Integer discoveryPort = configuration.getDiscoveryMulticastPort();
        // Binds a socket to the configured address and port and closes it at once through
        // try-with-resources. This only proves the address can be bound. A port in use or an
        // unknown host ends up as an OnvifException.
        try (DatagramSocket socket = new DatagramSocket(discoveryPort, InetAddress.getByName(localAddress))) {
            Log.debug("[ONVIF Discovery] Validated DatagramSocket configuration: " + socket.getLocalSocketAddress()
                    + ", Port: " + socket.getLocalPort());
        } catch (SocketException | UnknownHostException e) {
            String message = "[ONVIF Discovery] Cannot bind requested address: " + localAddress + ", Port: "
                    + discoveryPort;
            Log.error(message, e);
            throw new OnvifException(message, e);
        }
    }
}
