/*
 * Estimates KNX bus load from the sizes of request frames and the responses to them.
 * monitorRequest first archives the running bit count of the previous exchange with the current
 * tick, then starts a new count from the incoming request. monitorResponse adds each response to
 * that count. After each archive step, monitor logs the bits per second over the kept history as a
 * percentage of 9600 bit/s. Both public methods are synchronized on the instance.
 */
package com.welvera.txa100.knx.system.impl;

import com.welvera.txa100.knx.system.BusActivityMonitor;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.util.time.Time;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusActivityMonitorImpl implements BusActivityMonitor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final int COEFFICIENT = 11;
    private static final int FIXED_FRAME_LENGHT = 167;

    private static final int BUS_MAX_SPEED_BIT_S = 9600;

    private static final int HISTORY_SIZE = 10;

    /**
     * Bounded FIFO holding at most HISTORY_SIZE past exchanges, oldest at the head.
     */
    private volatile Queue<MonitoredFrame> requestResponseHistory = new LinkedBlockingQueue<MonitoredFrame>(HISTORY_SIZE);

    /**
     * Estimated bit count of the current exchange: set by a request, increased by each response,
     * and archived when the next request arrives.
     */
    private volatile int framesSize;

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void monitorRequest(cEMI frame) {
        // put last request in the history
        addFramesToHistory();
        framesSize = getFullFrameSize(frame.getSize(1025));
        monitor();
    }

    public synchronized void monitorResponse(cEMI frame) {
        framesSize += getFullFrameSize(frame.getSize(1025));
    }

    /**
     * Example: a frame size of 10 gives 167 + 11 × 10 = 277 bits. A size of zero or below adds
     * nothing.
     */
    private int getFullFrameSize(int frameSize) {
        if (frameSize > 0) {
            // fixed frame size plus octet quantity in using the 11 coefficient
            return FIXED_FRAME_LENGHT + (COEFFICIENT * frameSize);
        } else {
            return 0;
        }
    }

    private void monitor() {
        if (requestResponseHistory.size() > 1) {
            MonitoredFrame[] monitoredFrames = requestResponseHistory.toArray(new MonitoredFrame[0]);
            // The span runs from the oldest to the newest entry. The newest entry's bits are left
            // out of the sum because its tick only marks where the span ends. Example: ticks 0,
            // 1000 and 2000 with 277 bits each give 554 bits over 2000, so a rate of 277, which is
            // logged as 277/9600×100 truncated to 2%.
            long durationMS = monitoredFrames[monitoredFrames.length - 1].timeBeforeTransmissionMS - monitoredFrames[0].timeBeforeTransmissionMS;
            int lengthBits = 0;
            for (int i = 0; i < monitoredFrames.length - 1; i++) {
                lengthBits = lengthBits + monitoredFrames[i].frameSizeBits;
            }
            double busSpeedRate = ((double) lengthBits / durationMS) * 1000;
            logger.debug("{} bus activity rate {}%", Time.getTick(), (int) ((busSpeedRate / BUS_MAX_SPEED_BIT_S) * 100));
        }
    }

    private void addFramesToHistory() {
        // Polling first when the queue is full keeps the bounded queue from rejecting the offer.
        if (requestResponseHistory.size() == HISTORY_SIZE) {
            requestResponseHistory.poll();
        }
        if (!requestResponseHistory.offer(new MonitoredFrame(Time.getTick(), framesSize))) {
            logger.error("impossible to add frame to history");
        }
    }

    private class MonitoredFrame {
        private long timeBeforeTransmissionMS;
        private int frameSizeBits;

        public MonitoredFrame(long timeBeforeTransmissionMS, int frameSizeBits) {
            this.timeBeforeTransmissionMS = timeBeforeTransmissionMS;
            this.frameSizeBits = frameSizeBits;
        }
    }

}
