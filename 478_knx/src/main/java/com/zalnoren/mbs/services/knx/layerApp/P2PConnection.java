/*
 * Runs one connection-oriented session with a single remote device address. A connect frame opens
 * it, numbered data frames are then sent one at a time, and each frame waits for an ACK or NAK,
 * while received frames are fed in through dataEvent. request blocks on one thread and dataEvent,
 * called from the receiving side, wakes it through ackReceived and the ackWait monitor. Send and
 * receive sequence numbers run from 0 to 15 and wrap, and both reset to 0 whenever a connection
 * opens from either side. The session counts as closed once ttl ticks pass without traffic, so
 * connect must run again before request.
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.time.Time;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class P2PConnection {

  private static final Logger LOGGER = LoggerFactory.getLogger(P2PConnection.class);

  /**
   * Number of send attempts per request before the connection is dropped; a NAK or a missing ACK
   * each use up one attempt.
   */
  private static final int REPEATS = 3;
  private static final int DESTROYED = -1;
  private static final int CLOSED = 0;
  private static final int CONNECTING = 1;
  private static final int OPEN_IDLE = 2;
  private static final int OPEN_WAIT_ACK = 3;

  /**
   * Holds one of the constants above; isAlive treats anything but CLOSED as alive, including
   * CONNECTING and OPEN_WAIT_ACK.
   */
  private int state;

  final int address;
  /**
   * Idle limit compared against Time.getTick differences in isAlive; ackTimeout is the wait per
   * attempt in request.
   */
  private final int ttl;
  private final int ackTimeout;
  private int seqNoRecv;
  private int seqNoSend;
  /**
   * Tick of the last frame handed to the link, or of the last received connect or ACK; isAlive
   * measures idle time from here.
   */
  private long lastActivity;

  private final String logHeader;

  private final P2PConnectedService transport;

  private final Object ackWait = new Object();
  /**
   * null while an attempt is pending, TRUE after an ACK, FALSE after a NAK; written and waited on
   * under ackWait.
   */
  Boolean ackReceived = null;

  private final L_Data_cEMI frameConnection = new L_Data_cEMI(0x11);
  /**
   * Shared by confirm and by the repeat-ACK path, so every change and send of it happens under
   * confirmSynch.
   */
  private final L_Data_cEMI frameConfirm = new L_Data_cEMI(0x11);

  final Object sync = new Object();
  L_Data_cEMI responseFrame;
  final L_Data_cEMI frame = new L_Data_cEMI(0x11);

  private final Object confirmSynch = new Object();

  /**
   * Starts CLOSED; no frame is sent until connect is called.
   */
  P2PConnection(int pAddress, P2PConnectedService pTransport, int pTTL, int pAckTimeout) {
    address = pAddress;
    transport = pTransport;
    ttl = pTTL;
    ackTimeout = pAckTimeout;
    logHeader = "[P2PConnection:" + KnxUtil.toString(pAddress, 3, '.', false) + "]";
    state = CLOSED;
  }

  /**
   * Expires the session lazily: e.g. with ttl 6000, lastActivity 1000 and tick 7000, the 6000-tick
   * gap closes it here and false is returned, although nothing was sent.
   */
  final boolean isAlive() {
    boolean alive = (state != CLOSED);
    if (alive && ((Time.getTick() - lastActivity) >= ttl)) {
      LOGGER.debug("{} Marking connection as closed due to inactivity.", logHeader);
      state = CLOSED;
      alive = false;
    }
    return alive;
  }

  /**
   * Does nothing if the session is alive; otherwise both sequence numbers reset before the connect
   * frame goes out, so the first data frame is numbered 0. The frame is passed to the link even
   * when it reports being disconnected, and any IOException or interrupt puts the state back to
   * CLOSED before being rethrown.
   */
  synchronized final void connect() throws IOException, InterruptedException {
    if (isAlive()) {
      return;
    }

    LOGGER.debug("{} Opening connection...", logHeader);
    state = CONNECTING;
    seqNoRecv = 0;
    seqNoSend = 0;

    try {
      frameConnection.setTPCI(0x80);
      send(frameConnection, true, false);
      // No reply is awaited; the session counts as open as soon as the frame is handed over.
      state = OPEN_IDLE;
      LOGGER.debug("{} Connection opened.", logHeader);
    } catch (InterruptedException ie) {
      LOGGER.error("{} Opening connection interrupted.", logHeader, ie);
      state = CLOSED;
      throw ie;
    } catch (IOException ioe) {
      LOGGER.error("{} Opening connection failed.", logHeader, ioe);
      state = CLOSED;
      throw ioe;
    }
  }

  /**
   * The state becomes CLOSED before the disconnect frame is sent, so a request loop stops at its
   * next state check; when the link is down the frame is skipped but the session still closes
   * locally.
   */
  synchronized final void disconnect() throws IOException, InterruptedException {
    if (isAlive()) {
      LOGGER.debug("{} Closing connection...", logHeader);
      state = CLOSED;

      frameConnection.setTPCI(0x81);
      send(frameConnection, true, true);
      LOGGER.debug("{} Connection closed.", logHeader);
    }
  }

  /**
   * Sends one numbered data frame and blocks until the partner ACKs it, for up to REPEATS attempts
   * of ackTimeout each. The caller must already have set the destination and message code, because
   * send is called without filling them. It returns normally only after dataEvent has put the
   * state back to OPEN_IDLE; a remote disconnect and exhausted attempts both end in IOException,
   * and exhausted attempts send a disconnect first.
   */
  final void request(L_Data_cEMI aFrame) throws IOException, InterruptedException {
    if (!isAlive()) {
      throw new IOException("Connection not opened.");
    }

    aFrame.setTPCI(0x40, seqNoSend);
    state = OPEN_WAIT_ACK;
    for (int i = 0; i < REPEATS && state == OPEN_WAIT_ACK; i++) {
      // Cleared before each send so that an ACK or NAK from an earlier attempt cannot end this
      // wait.
      ackReceived = null;
      try {
        send(aFrame, false, true);
      } catch (IOException ioe) {
        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn("{} Connected request failed ({}/{}).", new Object[] {logHeader, String.valueOf(
              i + 1), String.valueOf(REPEATS), ioe});
        }
        // A send failure on an earlier attempt still falls through to the ACK wait; only the last
        // attempt skips it.
        if (i == (REPEATS - 1)) {
          break;
        }
      }

      // The remaining time shrinks by each measured wait, so spurious wakeups cannot stretch the
      // total past ackTimeout; a NAK ends the wait early but leaves OPEN_WAIT_ACK, so the loop
      // retries.
      long timeout = ackTimeout;
      long start;
      synchronized (ackWait) {
        while (ackReceived == null) {
          if (timeout <= 0L) {
            break;
          }

          start = Time.getTick();
          try {
            ackWait.wait(timeout);
          } catch (InterruptedException e) {
            LOGGER.warn("{} Exception while waiting for ACK.", logHeader, e);
            throw e;
          }

          timeout -= Time.getTick() - start;
        }
      }

      if (state == OPEN_IDLE) {
        // Advances modulo 16, e.g. 15 becomes 0.
        seqNoSend = (seqNoSend == 15) ? 0 : seqNoSend + 1;
        return;
      }
    }

    // Still waiting means every attempt ran out; any other state here was set by a remote
    // disconnect.
    if (state == OPEN_WAIT_ACK) {
      disconnect();
      throw new IOException("Request not acknowledged by remote partner.");
    } else {
      throw new IOException("Connection terminated by the remote partner.");
    }
  }

  /**
   * Handles every frame received for this address, dispatching on its TPCI code. It returns true
   * only for an in-order data frame with message code 0x29, which the caller should pass on, and
   * false for control frames, repeats and rejected frames.
   */
  final boolean dataEvent(L_Data_cEMI aFrame) {
    LOGGER.debug("{} RX: {}", logHeader, aFrame);

    final int seq = aFrame.getTPCISeq();

    final int tpci = aFrame.getTPCICode();
    switch (tpci) {
      case 0x40:
        // Out-of-order data gets a NAK and is dropped, and a repeat of the previous frame gets an
        // ACK and is dropped; an in-order frame is acknowledged before it is passed up.
        if (seq == seqNoRecv) {
          confirm(true);
          return (aFrame.getMessageCode() == 0x29);
        } else if (seq == ((seqNoRecv + 15) % 16)) {
          // Our ACK was lost, so the repeat is acknowledged again with its own sequence number.
          synchronized (confirmSynch) {
            frameConfirm.setTPCI(0xC2, seq);
            try {
              send(frameConfirm, true, true);
            } catch (Exception e) {
              LOGGER.error("{} Problems while sending ACK frame.", logHeader, e);
            }
          }
        } else {
          confirm(false);
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("{} Invalid sequence number, package discarded:"
                + " expected seqNo {}, received seqNo {}.",
                new Object[] {logHeader, String.valueOf(seqNoRecv), String.valueOf(seq)});
          }
        }
        break;

      // A connect from the partner resets both counters and opens the session under this object's
      // lock, so it cannot interleave with connect or disconnect.
      case 0x80:
        synchronized (this) {
          seqNoRecv = 0;
          seqNoSend = 0;
          state = OPEN_IDLE;
          lastActivity = Time.getTick();
        }
        break;

      case 0x81:
        state = CLOSED;
        break;

      // The state returns to OPEN_IDLE before request is woken, because request tests that state
      // after its wait.
      case 0xC2:
        lastActivity = Time.getTick();
        state = OPEN_IDLE;
        synchronized (ackWait) {
          ackReceived = Boolean.TRUE;
          ackWait.notifyAll();
        }
        break;

      // A NAK only wakes the waiter; the state stays OPEN_WAIT_ACK, so request sends the frame
      // again.
      case 0xC3:
        synchronized (ackWait) {
          ackReceived = Boolean.FALSE;
          ackWait.notifyAll();
        }
        break;

      default:
        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn("{} Invalid TPCI code received 0x{}.", logHeader, Integer.toHexString(tpci));
        }
    }

    return false;
  }

  /**
   * Sends an ACK or NAK carrying the expected receive number. That number advances only after an
   * ACK was sent without an exception, so after a failed send the partner's repeat still counts as
   * in order and gets acknowledged.
   */
  private void confirm(boolean ack) {
    synchronized (confirmSynch) {
      frameConfirm.setTPCI(ack ? 0xC2 : 0xC3,
          seqNoRecv);

      try {
        send(frameConfirm, true, true);
        if (ack) {
          seqNoRecv = (seqNoRecv == 15) ? 0 : seqNoRecv + 1;
        }
      } catch (Exception e) {
        LOGGER.error("{} Problems while sending {} frame.", new Object[] {logHeader,
            ack ? "ACK" : "NAK", e});
      }
    }
  }

  /**
   * With fillOwn, control frames get message code 0x11, this connection's address and priority 0,
   * while data frames keep what their caller set. With skipIfNotConnected the frame is dropped
   * with only a warning when the link is down, and lastActivity is not refreshed.
   */
  private void send(L_Data_cEMI frame, boolean fillOwn, boolean skipIfNotConnected)
      throws IOException, InterruptedException {

    frame.setDAF(false);
    if (fillOwn) {
      frame.setMessageCode(0x11);
      frame.setDestination(address);
      frame.setPriority(0);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("{} TX: {}, time = {}.", new Object[] {logHeader, frame,
          String.valueOf(Time.getTick())});
    }

    if (skipIfNotConnected && !transport.link.isConnected()) {
      LOGGER.warn("{} Skipping request {} as driver is not connected.", logHeader, frame);
      return;
    } else if (!transport.link.dataRequest(frame)) {
      LOGGER.warn("{} Request is not locally confirmed: {}", logHeader, frame);
    }

    // Reached only when the frame was handed to the link, even when the link did not confirm it
    // locally.
    lastActivity = Time.getTick();
  }
}
