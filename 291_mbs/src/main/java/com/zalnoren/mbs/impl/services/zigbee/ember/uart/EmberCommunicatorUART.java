package com.zalnoren.mbs.impl.services.zigbee.ember.uart;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCommunicator;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Host side of the ASH framing layer over a serial port. Outgoing DATA frames are numbered 0..7,
 * cached in ashFrames by frame number until acknowledged, and retransmitted on timeout or NAK.
 * Incoming bytes are split into frames on the 0x7E flag byte. All sequence state is guarded by
 * lock.
 */
public class EmberCommunicatorUART extends CommCommunicator implements TimerListener{

    private final static String MODULE = "[EmberCommunicatorUART] ";

    /**
     * Only CONNECTED_STATE and FAILED_STATE can be set from outside (see setAshState).
     * UNKNOWN_STATE holds only until the first such call and enables the first-connection NAK
     * handling in processNAK.
     */
    final static int UNKNOWN_STATE = -1;
    final static int CONNECTED_STATE = 0;
    final static int FAILED_STATE = 1;

    // a day
    private final static long FAILED_STATE_TIMEOUT = 24L * 60L * 60L * 1000L;
    // 2500 ms
    private final static long RX_ACK_TIMEOUT = 0x00000009C4L;
    /**
     * At most this many DATA frames may be unacknowledged before constructPacket blocks the
     * writer.
     */
    private final static int MAX_TX = 2;
    private volatile int ashState = UNKNOWN_STATE;

    private byte ackNumOut = 0;
    /**
     * Starts at -1 so that nextFrameNum() yields 0 for the first DATA frame. It is reset to -1
     * again on an expected RSTACK.
     */
    private byte frmNumOut = -1;

    // keeps ACK number of the previous received frame
    private byte prevAckNumIn = -1;
    // keeps frame number of the previous received DATA frame
    private byte prevFrmNumIn = -1;
    
    
    // counter for the packets for which are not received positive acknowledge
    private byte notAckCount = 0;
    
    /**
     * Number of bytes at the start of buffer that belong to a frame whose closing flag byte has
     * not arrived yet.
     */
    private int offset = 0;
    
    private int failedCount = 0;
    private long failedCountTimestamp = -1;

    private boolean rejectCondition = false;
    private boolean isReseting = false;

    /**
     * Indexed by outgoing frame number (0..7). A non-null slot means the frame is sent but not yet
     * acknowledged and has a pending ack timer.
     */
    private AshFrame[] ashFrames = new AshFrame[8];
    
    private final Object lock = new Object();
    
    /**
     * Holds payloads of frames already parsed from one read. New bytes are read only after this
     * queue is drained.
     */
    private final List readQueue = new ArrayList();

    /**
     * Set while a NAK-triggered retransmission thread is running. constructPacket waits for it to
     * clear without its 5 s limit.
     */
    private boolean retransmitCondition = false;

    public EmberCommunicatorUART(CoordinatorConnectionAccess connection,
            CoordinatorConnectionManager ccMan, BasicTracker tracker,
            ZigBeeEventsDispatcher driverEventsDispatcher,
            BundleContext bc, Log log, String name) {
        super(connection, ccMan, tracker, driverEventsDispatcher, bc, log, name);
    }
    
    /**
     * Serialised so that packets are built and written one at a time and frame numbers are
     * assigned in send order.
     */
    public synchronized void sendPacket(byte[] packet) throws IOException {
        super.sendPacket(packet);
    }
    
    protected void closeCommunication() throws Exception {
        // Clearing under lock cancels the ack timers and wakes no one. Writers still blocked in
        // constructPacket then find free slots.
        synchronized (lock) {
            clearAshFrameCache();
        }
        
        super.closeCommunication();
    }
    
    /**
     * Wraps an EZSP payload in an ASH DATA frame, or builds an RST frame when rawFrame is null. In
     * bootloader mode the bytes pass through unframed. This may block up to about 5 s while the
     * send window is full, and without a limit while a retransmission is in progress.
     */
    protected byte[] constructPacket(byte[] rawFrame) {
        if (bootloaderMode) {
            return rawFrame;
        }
        
        synchronized (lock) {
            // if rawFrame is null construct Reset frame
            long waitedTime = 0;
            long startTime = System.currentTimeMillis();

            // wait for cached packets to be acknowledged before sending more by synchronizing the writer with reader
            // it should also avoid AshFrameCache cleaning in closeCommunication() for shutdown purpose
            while (retransmitCondition || ((notAckCount >= MAX_TX || ashFrames[nextFrameNum()] != null) && waitedTime < 5000)) {
                boolean retransmitWaited = retransmitCondition;
                try {
                    // sleep for a proper amount of time. Will be forced to wake up by the reader when an ACK is received
                    lock.wait(retransmitCondition ? 100 : 5000 - waitedTime);
                } catch (InterruptedException ie) {
                    log.error(MODULE + "[constructPacket] Error while waiting.", ie);
                }
                waitedTime = System.currentTimeMillis() - startTime;

                if (retransmitWaited && !retransmitCondition) {
                    if (log.getDebug()){
                        log.debug(MODULE + "[constructPacket] Waited a retransmit condition to expire: " + waitedTime, null);
                    }
                    // The 5 s window-wait budget restarts once a retransmission ends, so the time
                    // spent waiting for it does not count against the window wait.
                    startTime = System.currentTimeMillis();
                }
            }

            if (notAckCount >= MAX_TX || ashFrames[nextFrameNum()] != null) {
                log.warning(MODULE + "[constructPacket] Timeout has passed: "
                        + "notAckCount: " + notAckCount
                        + "; rejectCondition: " + rejectCondition
                        + "; ashFrames: " + (ashFrames[nextFrameNum()] != null), null);
            }

            AshFrame frame;
            // An RST carries no frame number and is not cached or timed. It only marks isReseting
            // so the matching RSTACK (0xC1) is accepted.
            if (rawFrame == null) {
                // RST frame: cancel any actions on port
                frame = new AshFrame((byte) 0xC0, null);
                isReseting = true;
            } else {
                frmNumOut = (byte) nextFrameNum();
                // The DATA control byte is frmNum in bits 6-4 and ackNum in bits 2-0. For example,
                // frame 3 with ackNumOut 5 gives 0x35.
                byte controlOut = (byte) (frmNumOut << 4 | ackNumOut);
                frame = new AshFrame(controlOut, rawFrame);

                ashFrames[frmNumOut] = frame;
                notAckCount++;

                // start RX acknowledge timer
                addTimer(frmNumOut);
            }
            return frame.pack();
        }
    }

    /**
     * Returns one EZSP payload per call, or null if nothing complete is available. One read may
     * yield several frames, and the extra ones are queued.
     */
    protected byte[] readPacket() throws IOException {
        int available = 0;
        if (readQueue.isEmpty() && running && (available = inputStream.available()) > 0) {

            if (log.getDebug()) {
                log.debug(MODULE + "[readPacket] Available: " + available, null);
            }
            // prevent buffer overflow here 
            int max = 1024 - this.offset;
            available = (available > max) ? max : available;

            // try to get at least some bytes from the stream to avoid looping..
            bytesRead = inputStream.read(buffer, this.offset, available);

            if (bytesRead > 0) {
                if (log.getDebug()) {
                    log.debug(MODULE + "[readPacket] Received " + bytesRead + "B raw data (offset=" + this.offset + "): " + ByteUtils.bytesToHexString(buffer, offset, bytesRead), null);
                }
                
                if (bootloaderMode) {
                    byte[] packet = new byte[bytesRead];
                    System.arraycopy(buffer, offset, packet, 0, bytesRead);
                    offset = 0;
                    return packet;
                }

                int eof = -1;
                // Example: offset 3 and 5 bytes read give eos 8. A flag at index 5 yields a frame
                // from 0 to 5 (pLen 6), and the 2 bytes at 6..7 are moved to the front, so offset
                // becomes 2.
                int eos = this.offset + bytesRead;
                for (int i = offset; i < eos; ++i) {
                    // flag byte marks the end of a frame
                    if (buffer[i] == 0x7E) {

                        // Each frame starts right after the previous flag byte. The first one
                        // starts at 0, because leftovers were moved there on the previous read.
                        int bof = eof == -1 ? 0 : eof + 1; // first byte after the previous frame end if any or 0 if not found
                        int pLen = i - bof + 1; 
                        eof = i; // remember end of frame

                        AshFrame frameIn = null;
                        
                        try {
                            if (log.getDebug()) {
                                log.debug(MODULE + "[readPacket] Before unpack: " + ByteUtils.bytesToHexString(buffer, bof, pLen), null);
                            }

                            frameIn = AshFrame.unpack(buffer, bof, pLen, log);
                        } catch (IOException ioe) {
                            log.error(MODULE + "[readPacket] Error during parsing " + ByteUtils.bytesToHexString(buffer, bof, pLen), ioe);
                            // REJ
                            setRejectCondition();
                        }
                        
                        // process the frame
                        if ((frameIn == null) || processAshFrame(frameIn) == false) {
                            frameIn = null;
                        }
                        if (frameIn != null && frameIn.getData() != null && frameIn.getData().length > 0) {
                            readQueue.add(frameIn.getData());
                        }
                    }
                }

                if (eof != -1) { // found at least one complete frame
                    if (eof == eos - 1) {
                        this.offset = 0;
                    } else {
                        // some leftovers - move left
                        int remainingBytes = eos - 1 - eof;
                        System.arraycopy(buffer, eof + 1, buffer, 0, remainingBytes);
                        this.offset = remainingBytes;
                    }
                } else {
                    this.offset = this.offset + bytesRead;
                }
            } else { // end of stream
                if (log.getDebug()) {
                    log.debug(MODULE + "[readPacket] End of stream..", null);
                }
            }
        }

        byte packet[] = null;
        if (!readQueue.isEmpty()) {
            packet = (byte[]) readQueue.remove(0);
        }
        return packet;
    }

    /**
     * Returns true only when the frame's payload should be passed up. It dispatches on the control
     * byte: bit 7 clear means DATA, 100xxxxx means ACK, 101xxxxx means NAK, and 0xC1 and 0xC2 are
     * RSTACK and ERROR.
     */
    private boolean processAshFrame(AshFrame frame) throws IOException {
        synchronized (lock) {
            // in failed state only an expected RSTACK or a version frame is accepted
            if ((ashState == FAILED_STATE)
                    && !(isReseting && frame.getControl() == (byte) 0xC1)
                    && !isVersionFrame(frame)) {
                // While failed, everything else is dropped silently without a NAK, so no sequence
                // state changes until a reset completes.
                return false;
            }

            byte controlIn = frame.getControl();
            if ((controlIn & 0x80) == 0) {
                return processDATA(controlIn, frame);
            }

            if ((controlIn & 0xE0) == 0x80) {
                return processACK(controlIn);
            }

            if ((controlIn & 0xE0) == 0xA0) {
                return processNAK(controlIn);
            }

            // RSTACK
            if (controlIn == (byte) 0xC1) {
                return processRSTACK(frame);
            }

            // ERROR
            if (controlIn == (byte) 0xC2) {
                return processERROR(frame);
            }

            log.warning(MODULE + "[processAshFrame] An invalid control byte is received: "
                    + ByteUtils.toHexString(controlIn & 0xFF), null);
            setRejectCondition();
            return false;
        }
    }

    /**
     * A version frame is a DATA frame whose EZSP frame id is 0x00. It is let through in failed
     * state so recovery can renegotiate the protocol.
     */
    private boolean isVersionFrame(AshFrame frame) {
        if (frame != null && frame.getData() != null) {
            byte protocolVersion = ((EmberCoordinatorConnectionUART) connection).getProtocolVersion();
            return (frame.getControl() & 0x80) == 0
                    && EZSPMessage.IsValid(frame.getData(), protocolVersion)
                    && EZSPMessage.FrameIdentifier(frame.getData(), protocolVersion) == 0x00;
        }

        return false;
    }

    /**
     * Sends at most one NAK per reject episode. The flag is cleared only when all sent frames are
     * acknowledged or an expected RSTACK arrives.
     */
    private void setRejectCondition() {
        if (rejectCondition == false) {
            log.warning(MODULE + "[setRejectCondition] The reject condition is set.", null);
            rejectCondition = true;
            // The NAK carries the next expected frame number (ackNumOut) in bits 2-0.
            byte controlOut = (byte) (0xA0 | ackNumOut); // rejection
                                                        // condition
            AshFrame outFrame = new AshFrame(controlOut, null);
            log.warning(MODULE + "[setRejectCondition] Send NAK. "
                    + ByteUtils.bytesToHexString(outFrame.getData()), null);
            sendPacked(outFrame.pack());
        }
    }

    // TimerListener
    public void timer(int event) {
        synchronized (lock) {
            // event corresponds to the number of the outgoing frame
            if ((event & 0x07) == event && ashFrames[event] != null) {
                AshFrame frame = ashFrames[event];
                byte controlOut = frame.getControl();
                if ((controlOut & 0x08) == 0x08) {
                    // already retransmitted
                    log.error(MODULE + "[timer] Time-out in waiting for acknowledge of retransmit package: "
                            + ByteUtils.bytesToHexString(frame.pack()), null);

                    // TODO what we could do further?
                    ashFrames[event] = null;
                    notAckCount -= 1;
                    // cancel retransmit

                    // should reset to recover from failed state?
                } else {
                    log.warning(MODULE + "[timer] Time-out in waiting for acknowledge.", null);

                    // Keeps the original frame number (bits 6-4) and refreshes the piggy-backed
                    // ackNum with the current ackNumOut.
                    controlOut = (byte) (controlOut & 0x70 | ackNumOut);
                    controlOut |= 0x08; // retransmit
                    AshFrame outFrame = new AshFrame(controlOut, frame.getData());
                    ashFrames[event] = outFrame;

                    byte[] packet = outFrame.pack();

                    log.warning(MODULE + "[timer] Retransmit packet: " + ByteUtils.bytesToHexString(packet), null);
                    // start another RX acknowledge timer for the retranmitted frame
                    // before using it to prevent race-condition, even when handleTimerExpired is processing timeouts asynchronously
                    addTimer(event);
                    // do not make it sync - looks like fast retransmitting of two packets causes problems
                    sendPacked(packet);
                }
            }
        }
    }

    /**
     * Registers a one-shot RX_ACK_TIMEOUT (2500 ms) notification for the given frame number.
     * Without a Timer service, the frame is never retransmitted on timeout and leaves its slot
     * only when acknowledged or cleared.
     */
    private void addTimer(int event) {

        Timer timer = tracker.getTimer();
        if (timer == null) {
            log.warning(MODULE + "[addTimer] Timer service is not available! Could not add timer for event/frmNum: " + event, null);
        } else {
            timer.addNotifyListener(this, 5, 0, RX_ACK_TIMEOUT, event);
        }
    }

    private void removeTimer(int event) {
        Timer timer = tracker.getTimer();
        if (timer == null) {
            log.warning(MODULE + "[removeTimer] Timer service is not available! Could not remove timer for event: " + event, null);
        } else {
            timer.removeListener(this, event);
        }
    }

    /**
     * @param controlIn the received frame control byte.
     * @param frame the received frame.
     */
    private boolean processDATA(byte controlIn, AshFrame frame) {
        if (log.getDebug()) {
            log.debug(MODULE + "[processDATA] proccess DATA frame. "
                    + ByteUtils.bytesToHexString(frame.getData()), null);
        }

        byte ackNumIn = (byte) (controlIn & 0x07);
        // frmNum is bits 6-4. Bit 7 is clear for DATA, so the sign extension of the shift does not
        // affect the result.
        byte frmNumIn = (byte) (controlIn >> 4);
        boolean isRetransmitted = (controlIn & 0x08) == 0x08;
        // check if ackNum is valid
        if (validateAckNum(ackNumIn)) {
            // if one or more out-of-sequence data frames are received the correct response is a NAK
            // we expect to receive frames with a sequential increment of sequence numbers starting with zero
            // (taking care of wraparound so that the frame following one with a sequence number of 7 has a sequence number of 0)
            if (!isRetransmitted && prevFrmNumIn != -1 && 
                    ((frmNumIn == 0) ? prevFrmNumIn != 7 : frmNumIn != prevFrmNumIn + 1)) {
                prevAckNumIn = ackNumIn;
                // An ackNum names the next frame expected, so the frame it confirms is the one
                // before it, wrapping around: ackNum 0 confirms frame 7.
                byte ackedFrm = (byte) (ackNumIn != 0 ? ackNumIn - 1 : 7);
                if (ashFrames[ackedFrm] != null) {
                    removeTimer(ackedFrm);
                    ashFrames[ackedFrm] = null;
                    notAckCount--;
                }

                log.error(MODULE + "[processDATA] Out of sequence frame is received with frmNum: "
                        + frmNumIn + " previous frmNum: " + prevFrmNumIn, null);

                // if an out-of-sequence frame is received, a RXACK should carry 
                // the sequence number of the next frame expected.
                setRejectCondition();
                return false;
            }

            // sends acknowledgment with the next expected frame
            if (isRetransmitted) {
                // A retransmitted frame is always ACKed. ackNumOut only advances if it is the
                // frame that was expected, so duplicates do not move the receive sequence.
                byte sendAckNum = (byte) (frmNumIn == 7 ? 0 : frmNumIn + 1);
                if (log.getDebug()) {
                    log.debug(MODULE + "[processDATA][Retransmitted] Send ACK: " + sendAckNum, null);
                }
                byte controlOut = (byte) (0x80 | sendAckNum);
                sendPacked(new AshFrame(controlOut, null).pack());

                prevAckNumIn = ackNumIn;
                if (frmNumIn == ackNumOut) {
                    prevFrmNumIn = frmNumIn;
                    ackNumOut = sendAckNum;
                }

                // check responses
                byte ackedFrm = (byte) (ackNumIn != 0 ? ackNumIn - 1 : 7);
                if (ashFrames[ackedFrm] != null) {
                    removeTimer(ackedFrm);
                    ashFrames[ackedFrm] = null;
                    notAckCount -= 1;
                }
                lock.notifyAll();
                return true;
            }

            ackNumOut = (byte) (frmNumIn != 7 ? frmNumIn + 1 : 0);
            if (log.getDebug()) {
                log.debug(MODULE + "[processDATA] Send ACK: " + ackNumOut, null);
            }

            byte controlOut = (byte) (0x80 | ackNumOut);
            sendPacked(new AshFrame(controlOut, null).pack());

            // update previous frame nums
            prevFrmNumIn = frmNumIn;
            prevAckNumIn = ackNumIn;

            // check which frame is ACKed to remove ack timers
            byte ackedFrm = (byte) (ackNumIn != 0 ? ackNumIn - 1 : 7);
            if (ashFrames[ackedFrm] != null) {
                removeTimer(ackedFrm);
                ashFrames[ackedFrm] = null;
                notAckCount -= 1;
            }

            // if all frames are ACKed clear reject condition
            if (ackedFrm == frmNumOut) {
                if (rejectCondition) {
                    rejectCondition = false;
                }
                clearAshFrameCache();
            }

            lock.notifyAll();
            return true;
        }
        // invalid ACK is received, go into reject condition
        log.error(MODULE + "[processACK] Invalid ACK is received. ACK: " + ackNumIn 
                + ", previous ACK: " + prevAckNumIn + " current frmNum: " + frmNumOut, null);
        setRejectCondition();
        return false;
    }

    /**
     * Always returns false, because an ACK frame carries no payload.
     */
    private boolean processACK(byte controlIn) {

        byte ackNumIn = (byte) (controlIn & 0x07);
        // ACK received
        if (log.getDebug()) {
            log.debug(MODULE + "[processACK] Received ACK: " + ackNumIn, null);
        }
        if (validateAckNum(ackNumIn)) {
            prevAckNumIn = ackNumIn;
            byte ackedFrm = (byte) (ackNumIn != 0 ? ackNumIn - 1 : 7);
            if (ashFrames[ackedFrm] != null) {
                ashFrames[ackedFrm] = null;
                notAckCount -= 1;
                removeTimer(ackedFrm);
            }

            // if all frames are ACKed clear reject condition
            if (ackedFrm == frmNumOut) {
                if (rejectCondition) {
                    rejectCondition = false;
                }
                clearAshFrameCache();
            }

            lock.notifyAll();
        } else {

            // invalid ACK is received, go into reject condition
            log.error(MODULE + "[processACK] Invalid ACK is received. ACK: " + ackNumIn
                    + ", previous ACK: " + prevAckNumIn + " current frmNum: " + frmNumOut, null);
            setRejectCondition();
        }

        return false;
    }

    /*
        NAK frame

        a NAK frame constitutes a Negative Acknowledgement frame. Its effect is to implicitly ACK all sent frames up to
        and excluding the number set in ackNum, and immediately signal that all frames starting with the frame number
        specified in ackNum need to be retransmitted. This is done even if they have already been retransmitted; the host
        does not keep any per-frame bookkeeping
     */
    private volatile boolean stopNak = false;
    private Thread threadNak = null;

    /**
     * Runs under lock from processAshFrame. It never passes anything to EZSP.
     */
    private boolean processNAK(byte controlIn)
    {
        // special case for first connection (ackNumIn and frmNumOut are not sync)
        if (ashState == UNKNOWN_STATE && ashFrames[0] != null) {
            AshFrame firstFrame = ashFrames[0];
            frmNumOut = (byte) (controlIn & 0x07);
            ashFrames[0] = null;
            removeTimer(0);
            notAckCount -= 1;
            for (int i = 0; i < 8; ++i) {
                firstFrame.setControl((byte) ((frmNumOut << 4) | i));
                sendPacked(firstFrame.pack());
            }
            return false;
        }

        retransmitCondition = true;

        if (log.getDebug()) {
            log.debug(MODULE + "[processNAK] Will retransmit unacknowledged frames.", null);
        }
        // a NAK takes the number of the next frame the sender can expect
        // it is an implicit acknowledgement of the previous frame,
        // an explicit acknowledgement for all frames up to the range requested
        // and a request for all frames in the window up to the expected frame.
        // resend - start with the frame after the last sent one

        ArrayList retransmitList = new ArrayList();
        // Example: frmNumOut 2 queues cached frames 3..7 and then 0..2, oldest first, ending with
        // the newest.
        for (int i = frmNumOut + 1; i < 8; i++) {
            if (ashFrames[i] != null) {
                retransmitList.add(ashFrames[i]);
            }
        }
        for (int i = 0; i <= frmNumOut; i++) {
            if (ashFrames[i] != null) {
                retransmitList.add(ashFrames[i]);
            }
        }

        // we need to spawn a thread that will retransmit the frame in order to
        // not block the handling of the received data
        if (threadNak != null && threadNak.isAlive()) {
            // signal to stop
            stopNak = true;
            try {
                // wait for a while for the thread to stop
                threadNak.join(200);
            } catch (InterruptedException ie) {
            }
        }

        threadNak = new Thread(new Runnable() {

            public void run() {
                // try to signal to be stopped
                try {
                    stopNak = false;

                    for (int i = 0; i < retransmitList.size() && !stopNak; i++) {
                        AshFrame frame = (AshFrame) retransmitList.get(i);

                        byte controlOut = (byte) (frame.getControl() | 0x08);
                        // Same rule as in timer(): keep frmNum, refresh ackNum and set the
                        // retransmit bit. The first OR with 0x08 is superseded by these lines.
                        controlOut = (byte) (controlOut & 0x70 | ackNumOut);
                        controlOut |= 0x08; // retransmit
                        AshFrame outFrame = new AshFrame(controlOut, frame.getData());

                        byte[] outPacket = outFrame.pack();

                        log.warning(MODULE + "[processNAK] Retransmit packet: "
                                + ByteUtils.bytesToHexString(outPacket), null);
                        sendPacked(outPacket);

                        // sleep for some time to prevent overflow
                        if (i + 1 < retransmitList.size()) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ie) {
                            }
                        }
                    }
                } finally {
                    // notify for retransmit condition left so that all sending operations waiting for the retransmit condition to leave could continue
                    synchronized (lock) {
                        retransmitCondition = false;
                        lock.notifyAll();
                    }
                }
            }
        }, MODULE + "[processNAK] Retransmit.");

        threadNak.start();

        // ackNumIn should not be processed
        return false;
    }

    /**
     * A 6-byte packed RSTACK is expected only after our RST. An unsolicited one means the peer
     * reset, and it puts the link into the failed state.
     */
    private boolean processRSTACK(AshFrame frame) throws IOException {
        byte[] rstackPacket = frame.pack();

        if (log.getDebug()) {
            log.debug(MODULE + "[processRSTACK] " + ByteUtils.bytesToHexString(rstackPacket), null);
        }
        if (rstackPacket.length == 6) {
            if (isReseting) {
                // reset counters
                ackNumOut = 0;
                frmNumOut = -1;
                prevAckNumIn = -1;
                prevFrmNumIn = -1;
                rejectCondition = false;
                isReseting = false;

                clearAshFrameCache();

                lock.notifyAll();
                return true;
            } else {
                // unexpected reset
                log.error(MODULE + "[processRSTACK] Unexpected RSTACK frame was received. Reset code: "
                        + ByteUtils.toHexString(rstackPacket[2] & 0xFF), null);
                // go in failed state and try to recover
                handleFailedState(rstackPacket);
            }
        } else {
            log.error(MODULE + "[processRSTACK] Not valid RSTACK frame was received." + ByteUtils.bytesToHexString(rstackPacket), null);
        }

        // RSTACK frame is not meaningful for the EZSP layer
        return false;
    }

    /**
     * Acts only on a transition from CONNECTED_STATE. Repeated errors while already failed do not
     * recount. After 3 counted failures, a further one within FAILED_STATE_TIMEOUT of the first
     * throws to the reader instead of recovering.
     */
    private void handleFailedState(byte[] failedPacket) throws IOException {
        if (ashState == CONNECTED_STATE) {
            ashState = FAILED_STATE;
            if (failedCountTimestamp == -1) {
                failedCountTimestamp = System.currentTimeMillis();
            }

            if (failedCount == 3) {
                if (System.currentTimeMillis() - failedCountTimestamp < FAILED_STATE_TIMEOUT) {
                    throw new IOException(MODULE + "Unexpected failiure. Error counter exceeded limit. Code: "
                            + ByteUtils.toHexString(failedPacket[2] & 0xFF));
                } else {
                    failedCount = 0;
                    failedCountTimestamp = System.currentTimeMillis();
                }
            } else {
                failedCount += 1;
            }

            // TODO: review
            clearAshFrameCache();

            log.warning(MODULE + "[handleFailedState] Will try to recover from failed state.", null);

            // do not block the reading thread!
            new Thread(new Runnable() {

                public void run() {
                    try {
                        ((EmberCoordinatorConnectionUART) connection).tryToRecoverFromFailedState();
                    } catch (ZigBeeException zbe) {
                        log.error(MODULE + "Error while recovering from failed state.", zbe);
                    }
                }
            }, MODULE + "Recover from failed state.").start();
        }
    }

    private boolean processERROR(AshFrame frame) throws IOException {
        byte[] errPacket = frame.pack();
        if (log.getDebug()) {
            log.debug(MODULE + "[processERROR packed] " + ByteUtils.bytesToHexString(errPacket), null);
        }
        if (errPacket.length == 6) {
            // both reset and failure conditions are possible, but we cannot know which, so switch to failed
            log.error(MODULE + "[processERROR] An ERROR is received. Error code: "
                    + ByteUtils.toHexString(errPacket[2] & 0xFF) + " packet: " + ByteUtils.bytesToHexString(errPacket), null);
            // go in failed state and try to recover
            handleFailedState(errPacket);
        } else {
            log.error(MODULE + "[processERROR] Not valid ERROR frame was received." + ByteUtils.bytesToHexString(errPacket), null);
        }

        return false;
    }

    //
    //
    // HELPER METHODS
    //
    //
    private boolean validateAckNum(byte ackNumIn) {

        // [..prevAckNumIn|ackOut..frmOut..]
        if (prevAckNumIn < frmNumOut && ackNumIn >= prevAckNumIn && ackNumIn <= frmNumOut + 1) {
            return true;
        }

        // [frmOut|prevAckNumIn...ackNum]
        if (prevAckNumIn >= frmNumOut && ackNumIn <= frmNumOut + 1 || ackNumIn >= prevAckNumIn) {
            return true;
        }

        return false;
    }

    /**
     * Frame numbers wrap from 7 to 0. An initial -1 also yields 0.
     */
    private int nextFrameNum() {
        return (frmNumOut != 7) ? frmNumOut + 1 : 0;
    }

    /**
     * Cancels every pending ack timer and empties the window. Callers hold lock.
     */
    private void clearAshFrameCache() {
        // cancel timers and clean frames
        for (int i = 0; i < ashFrames.length; ++i) {
            if (ashFrames[i] != null) {
                ashFrames[i] = null;
                removeTimer(i);
            }
        }
        notAckCount = 0;
    }

    /**
     * Write failures are logged and swallowed. A lost frame is then recovered only by the ack
     * timer or a NAK.
     */
    private void sendPacked(byte[] packet) {
        if (running) {
            synchronized (writeLock) {
                try {
                    writePacket(packet);
                } catch (IOException ioe) {
                    log.error(MODULE + "[sendPacked] Could not send packet.", ioe);
                }
            }
        } else {
            log.error(MODULE + "[sendPacked] Could not send packet. Communicator is not running.", null);
        }
    }

    void setAshState(int state) {
        if (state == FAILED_STATE || state == CONNECTED_STATE) {
            ashState = state;
        }
    }
    
    volatile boolean bootloaderMode;
    
    /**
     * Opens the "commPort" serial port directly at 115200 baud, 8N1, without flow control, and
     * starts the reader threads. It does not set bootloaderMode itself.
     */
    public void enterBootLoaderMode() throws Exception {
        String port = (String) connection.getConnectionProperties().get("commPort");// must be provided
        if (log.getDebug()){
            log.debug("Entering bootloader mode on port " + port,null);
        }

        Enumeration portIdsEnum = CommPortIdentifier.getPortIdentifiers();
        
        CommPortIdentifier commPortIdentifier = null;
        
        while (portIdsEnum.hasMoreElements()) {
            CommPortIdentifier temp = (CommPortIdentifier) portIdsEnum.nextElement();
            if (temp.getPortType() == CommPortIdentifier.PORT_SERIAL && port.equals(temp.getName())) {
                commPortIdentifier = temp;
                break;
            }
        }
        
        if (commPortIdentifier == null) {
            throw new IOException("Could not find serial port " + port);
        }
        serialPort = (SerialPort) commPortIdentifier.open(name, 0);
        int baudRate = 115200;
        serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
                SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        
        serialPort.notifyOnDataAvailable(true);
        serialPort.addEventListener(this);
        serialPort.enableReceiveTimeout(2000);
        
        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();

        running = true;
        
        buffer = new byte[1024];
        
        packetProcessorThread = new Thread(packetProcessor, "[ZigBee][Communicator]" + name + " PacketProcessor");
        packetProcessorThread.start();
        
        communicator = new Thread(this, name);
        communicator.start();

        if (log.getDebug()){
            log.debug("Port opened, thread started in bootloader mode." + port, null);
        }
    }
    
    public void exitBootLoaderMode() throws Exception {
        if (log.getDebug()){
            log.debug("Exiting bootloader mode on port " + (String)connection.getConnectionProperties().get("commPort"),null);
        }
        // Cleared before stop() so that later traffic is ASH-framed again.
        bootloaderMode = false;
        stop();
    }
    
}
