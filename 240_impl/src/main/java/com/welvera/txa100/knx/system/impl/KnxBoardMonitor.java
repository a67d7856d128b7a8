package com.welvera.txa100.knx.system.impl;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor the KNX board.<br/>
 * We add a new timer to monitor the knx board. When no activity was noticed over the delay, a request is sent to the knx board; if it cannot be sent,
 * the knx is considered unaccessible and the datalink is disconnected.
 *
 */
public class KnxBoardMonitor implements TimerListener {

    /**
     * When no request has succeeded for knxPingTimerDelayMS, each timer tick sends a raw frame; a
     * failed send disconnects the datalink, and a later tick tries to reconnect.
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    private static final int MESSAGE_CODE = 16;

    // send a request to the board in managment mode
    private static final byte[] KNX_MODE_REQUEST = { (byte) 0xFD, 0x00, 0x03 };

    private DataLink knxDataLink;
    private int knxPingTimerDelayMS;

    private long lastTimeConnectionWasAlive;

    /**
     * Create a new knx board monitor.
     *
     * @param knxDataLink
     *            {@link DataLink} to use
     * @param knxPingTimerDelay
     *            Delay to detect the bus failure.
     */
    public KnxBoardMonitor(DataLink knxDataLink, int knxPingTimerDelay) {
        this.knxDataLink = knxDataLink;
        this.knxPingTimerDelayMS = knxPingTimerDelay;
        // Starting from now gives the board a full delay before the first ping.
        this.lastTimeConnectionWasAlive = DateTime.now().getMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void timer(int timerId) {
        logger.debug("KnxBoardMonitor: check if the knx connection is up.");
        // Only one action runs per tick: a ping check when connected, a reconnect attempt
        // otherwise.
        if (knxDataLink.isConnected()) {
            logger.debug("KnxBoardMonitor: The knx connection is up, try to send a request to the board.");
            if (!isKnxBoardAlive()) {
                logger.debug("KnxBoardMonitor: Knx board does not ack sent requests, disconnect the datalink.");
                try {
                    knxDataLink.disconnect();
                } catch (IOException | InterruptedException e) {
                    logger.error("KnxBoardMonitor: an error occured while trying to disconnect the DataLink.", e);
                }
            }
        } else {
            logger.debug("KnxBoardMonitor: The knx connection is down, try to reconnect");
            try {
                // Reconnect failures are expected while the board is down, so they are logged at
                // debug level and retried on the next tick.
                knxDataLink.connect();
            } catch (RuntimeException | IOException | InterruptedException e) {
                logger.debug("KnxBoardMonitor: an error occured while trying to auto reconnect the DataLink.", e);
            }
        }
    }

    /**
     * Notify to the monitor that the connection is alive.
     */
    public void connectionIsAlive() {
        // Called after each successful request-response exchange, so no ping is needed while
        // traffic flows.
        this.lastTimeConnectionWasAlive = DateTime.now().getMillis();
    }

    /**
     * Is the knx board still alive ?
     *
     * @return <code>true</code> if the knx board is still alive, else <code>false</code>
     */
    protected boolean isKnxBoardAlive() {
        // send a ping to the board if no activity was noticed over this delay
        boolean isAlive = false;
        // Elapsed time is compared in milliseconds; the constructor stores the delay as given, and
        // the caller passes milliseconds.
        if ((DateTime.now().getMillis() - this.lastTimeConnectionWasAlive) > this.knxPingTimerDelayMS) {
            try {
                L_Raw_cEMI pingFrame = new L_Raw_cEMI(MESSAGE_CODE);
                pingFrame.setRawFrame(KNX_MODE_REQUEST);
                this.knxDataLink.dataRequest(pingFrame);
                // Alive means the send did not throw; no reply to the ping is awaited.
                isAlive = true;
            } catch (IOException | InterruptedException e) {
                logger.error("knx board is not responding", e);
                isAlive = false;
            }
        } else {
            isAlive = true;
        }
        return isAlive;
    }

}
