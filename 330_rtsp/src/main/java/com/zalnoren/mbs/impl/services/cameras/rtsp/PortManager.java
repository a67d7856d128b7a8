/*
 * Hands out even UDP ports for RTP sessions from a configured range, each reserved together with
 * the odd port after it. A pair qualifies only if the even port is not in the in-memory reserved
 * list and both ports can be bound briefly. releaseUDPPort makes the pair available again.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.net.DatagramSocket;
import java.util.ArrayList;

/**
 * Manages free ports for rtp sessions
 */
public class PortManager {

    private int min;
    private int max;
    private ArrayList reservedPorts;

    public PortManager(int min, int max) {
        this.min = min;
        this.max = max;
        this.reservedPorts = new ArrayList();
    }

    public synchronized int getUDPPort() throws Exception {

        // reserve an even port whose following port is free as well
        for (int i = min; i < max; i = i + 2) {
            if (isUDPPortReserved(i)) {
                continue;
            }

            boolean first = isUDPPortFree(i);
            boolean next = first && isUDPPortFree(i + 1);

            if (first && next) {
                reservedPorts.add(new Integer(i));
                return i;
            }
        }
        throw new Exception("Can not find free UDP port in range[" + min + "-" + max + "]");
    }


    public synchronized void releaseUDPPort(int port) {
        reservedPorts.remove(new Integer(port));
    }


    private boolean isUDPPortReserved(int port) {
        return reservedPorts.contains(new Integer(port));
    }

    private boolean isUDPPortFree(int port) {
        try {
            DatagramSocket s = new DatagramSocket(port);
            s.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
