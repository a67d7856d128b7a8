package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.OnvifDiscoveredDeviceImpl;
import com.zalnoren.mbs.services.onvif.OnvifDiscoveredDevice;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

/**
 * Class <code>DiscoveryHandlerThread</code> handle reposnses from ONVIF
 * devices.
 */
public class DiscoveryHandlerThread implements Runnable, TimerListener {

    /**
     * The timer close discovery.
     */
    private static final int TIMER_DISCOVERY_HANDLER_CLOSE = 0;

    /**
     * True if Thread is running.
     */
    private boolean running = false;

    /**
     * Datagram socket.
     */
    private DatagramSocket socket;

    /**
     * Waiting timeout in ms.
     */
    private int waitingTimeout;

    /**
     * Onvif Discovery Service implementation.
     */
    private OnvifDiscoveryServiceImpl onvifDiscoveryImpl;

    /**
     * Broadcast thread.
     */
    private DiscoveryBroadcastThread broadcastThread;

    /**
     * Creates an instance of <code>DiscoveryHandlerThread</code>.
     * 
     * @param socket the discovery <code>DatagramSocket</code>.
     * @param waitingTimeout the waiting timeout in ms.
     * @param onvifDiscoveryImpl the Onvif Discovery Service implementation.
     * @param broadcastThread the broadcast thread.
     */
    public DiscoveryHandlerThread(final DatagramSocket socket,
        final int waitingTimeout, final OnvifDiscoveryServiceImpl onvifDiscoveryImpl,
            final DiscoveryBroadcastThread broadcastThread) {
        // Set in the constructor, not in run(), so a stop request that arrives before the pool
        // starts this runnable is not overwritten.
        running = true;
        this.socket = socket;
        this.waitingTimeout = waitingTimeout;
        this.onvifDiscoveryImpl = onvifDiscoveryImpl;
        this.broadcastThread = broadcastThread;
    }

    @Override
    public void run() {
        Log.debug("ONVIF Discovery Handler Thread started!");
        try {
            while (running) {
                // Re-armed on every pass, so the handler stops after waitingTimeout ms pass
                // without a reply; each received packet pushes the deadline back.
                setTimeoutTimer();
                // Replies longer than 4096 bytes are cut off silently and will usually fail to
                // parse.
                final byte[] buf = new byte[4096];
                final DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // Called on every iteration, but only the first call matters to the broadcast
                // thread waiting for it.
                broadcastThread.setHandlerStarted(true);
                // Blocks until a packet arrives; stopHandlerThread ends the wait by closing the
                // socket, which raises the IOException caught below.
                socket.receive(packet);
                Log.debug("UDP packet received running: " + running);
                // Rechecked because a packet may be received just as a stop is requested.
                if (running) {
                    final String received = new String(packet.getData(), 0, packet.getLength());
                    Log.debug("Received UDP message[" + packet.getAddress() + "] length: " + received.length());
                    handlePacket(packet);
                }
            }
        } catch (final IOException e) {
            if (running) {
                Log.error("Error receiving UDP probes: " + e.getMessage(), e);
            }
        }
        Log.debug("ONVIF Discovery Handler Thread stopped!");
    }

    /**
     * Set timeout timer.
     */
    private void setTimeoutTimer() {
        Activator.registerTimer(this, waitingTimeout, 0, 0);
    }

    /**
     * Receive timeout timer and stop thread.
     * 
     * @param event timer.
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     */
    public void timer(final int event) {
        // Other timer events are ignored; only event 0 is registered by setTimeoutTimer.
        if (event == TIMER_DISCOVERY_HANDLER_CLOSE) {
            stopHandlerThread();
        }
    }

    /**
     * Stop handler thread.
     */
    public void stopHandlerThread() {
        // Cleared before the close so run() treats the resulting IOException as a normal stop.
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Handle message from the device.
     *
     * @param packet the datagram packet received.
     */
    private void handlePacket(final DatagramPacket packet) {
        final String address = packet.getAddress().getHostAddress();

        String response = null;
        try {
            response = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Falls back to the platform charset; UTF-8 is always supported, so this branch is not
            // expected to run.
            response = new String(packet.getData(), 0, packet.getLength());
        }

        Log.debug("\r\nPacket from: " + address + " length: " + response.length() + "\r\n" + response);
        final OnvifDiscoveredDeviceImpl discoveredDevice = DiscoveryParser.createOnvifCamera(address, response);
        if (discoveredDevice != null) {
            setDiscoveredDevice(discoveredDevice);
        }
    }

    /**
     * Add discovered device to Discovery Service discovered device list.
     *
     * @param discoveredOnvifDevice discovered device to add.
     */
    private void setDiscoveredDevice(final OnvifDiscoveredDeviceImpl discoveredOnvifDevice) {
        final List<OnvifDiscoveredDevice> discoveredDevicesList = onvifDiscoveryImpl.getDiscoveredDevices();
        boolean found = false;
        // Devices are deduplicated by address only, so a second reply from a known device is
        // dropped. The scan does not stop at the first match.
        for (final OnvifDiscoveredDevice device : discoveredDevicesList) {
            if (device.getAddress().equals(discoveredOnvifDevice.getAddress())) {
                found = true;
            }
        }
        if (!found) {
            Log.debug("Adding discovered device: " + discoveredOnvifDevice.getAddress());
            onvifDiscoveryImpl.addDiscoveredDevice(discoveredOnvifDevice);
        }
    }
}
