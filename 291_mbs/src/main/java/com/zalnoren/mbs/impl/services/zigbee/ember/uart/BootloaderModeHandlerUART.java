/*
 * Drives a serial bootloader through a firmware upload and restart, using a state machine fed by
 * the communicator's packet callbacks. enterBootloaderMode must run first: it asks the coordinator
 * to switch and registers this object as the packet listener. uploadAndRunEbl then blocks while
 * receivedPacket advances the state. The prompt triggers the upload menu choice, and a 'C' byte
 * starts run on its own thread, which sends 128-byte blocks and waits for each ACK. A second
 * prompt triggers the run choice and the exited state. The state is shared across threads under
 * stateLock, ACK results under confirmationLock, and exitBootloaderMode restores normal operation.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.uart;

import com.zalnoren.mbs.impl.services.zigbee.ember.BootloaderModeHandler;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.PacketListener;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * UART related BootloaderModeHandler
 * 
 */
public class BootloaderModeHandlerUART extends BootloaderModeHandler implements PacketListener, Runnable
{
    private static final byte[] NEW_LINE = new byte[]{0x0d};
    private static final char C = 'C';
    private static final byte ACK_BYTE = (byte)0x06;
    private static final byte NACK_BYTE = (byte)0x15;
    /**
     * Matched byte by byte by readBootLoaderPrompt, possibly across several packets.
     */
    private static final byte[] BL_PROMPT = new byte[]{0x42, 0x4c, 0x20, 0x3e, 0x20};

    private static final byte SOH = (byte)0x01;
    private static final byte EOT = (byte)0x04;
    private static final byte SUB = (byte)0x1a;

    //BOOTLOADER states
    static final int STATE_WAITING_FOR_MENU = 0;
    static final int STATE_WAITING_FOR_C_CHARACTERS = 1;
    static final int STATE_TRANSFERRING = 2;
    static final int STATE_BOOTLOADER_MENU = 3;
    static final int STATE_EXITED = 4;
    
    //Actions for the menu
    static final byte ACTION_UPLOAD = (byte)0x31; //The number "1"
    static final byte ACTION_RUN  = (byte)0x32; //The number "2"
    /**
     * Selecting this stops at STATE_BOOTLOADER_MENU without sending anything to the bootloader.
     */
    static final byte ACTION_MENU = (byte)0xff; //Not a real action, just wait for menu to come up

    //Constants for the update progress
    private static final long UPDATE_TOTAL_TIMEOUT = 180000;
    /**
     * All three are milliseconds: uploadAndRunEbl waits up to UPDATE_TOTAL_TIMEOUT (three minutes)
     * for the exited state and then always sleeps RUN_TIMEOUT.
     */
    private static final long RUN_TIMEOUT = 15 * 1000;
    /**
     * How long run waits for an ACK or NACK after each block send before resending.
     */
    private static final long DEFAULT_TIMEOUT = 1000 * 10;

    private final Log log;
    private URL firmwareResource;
    private final EmberCoordinatorConnectionUART connection;
    private final EmberCommunicatorUART communicator;

    /**
     * Written by setState under stateLock; receivedPacket reads it directly to pick its branch.
     */
    private int state = STATE_WAITING_FOR_MENU;
    /**
     * Decides what receivedPacket sends when the prompt appears: uploadAndRunEbl sets upload, and
     * run switches to run after the last block.
     */
    private byte action = ACTION_RUN;
    private final Object stateLock = new Object();
    private final Object confirmationLock = new Object();
    /**
     * Guarded by confirmationLock; reset to false before each block and set by the last ACK or
     * NACK byte received.
     */
    private boolean lastTransferACK = false;
    /**
     * Count of prompt bytes matched so far, kept between calls so that a prompt split over packets
     * is still found.
     */
    private int bootloaderPromptReadOffset = 0;
    /**
     * Next write position in the outgoing block, from 3 (just after the header) up to 131 (where
     * the CRC starts).
     */
    private int currentPacketOffset = 0;
    /**
     * Set true only when the prompt is seen with the run action, which happens only after a
     * complete transfer.
     */
    private boolean successfullyRanEbl = false;

    private static final short POLINOMIAL = 0x1021; //CRC-16 polynomial

    public BootloaderModeHandlerUART(TransmitServiceAccess transmitService, EmberCoordinatorConnectionUART connection, 
                                 EmberCommunicatorUART communicator, BasicTracker tracker, Log log) 
    {
        super(transmitService, connection, communicator, tracker, log);
        this.connection = connection;
        this.communicator = communicator;
        this.log = log;
    }

    /**
     * Switches from normal operation to bootloader mode for UART
     */
    @Override
    public void enterBootloaderMode() throws Exception 
    {
        // Frame id 0x8F with payload 0x01 asks the firmware to switch; a one-byte response payload
        // is the status, and any non-zero value aborts before the communicator is touched.
        byte[] payload = {(byte)0x01};
        EZSPMessage request = 
            new EZSPMessage(EmberUtils.generateSeqNumber(), 0x00, 0x8F, payload, connection.getProtocolVersion());

        try 
        {
            EZSPMessage response = connection.generalCommandHandler.sendGeneralCommand(request, 0x8F, false);
            if (response.getPayload() != null && response.getPayload().length == 1) 
            {
                int status = response.getPayload()[0] & 0xff;
                if (status != 0) 
                {
                    throw new ZigBeeException(-1, "Error while switching to " + "bootloader mode! Status: " 
                        + ByteUtils.toHexString(status, 2, true));
                }
            }
        } 
        catch (IOException e) 
        {
            // It's probably OK to hit the exception here
        }
        // Normal processing stops first, and the listener is added before the communicator
        // switches, so receivedPacket sees the bootloader's output.
        communicator.stop();
        //Register itself as a packet listener for the communicator
        communicator.addPacketListener(this);
        //Send a command to bring up the bootloaders menu
        communicator.enterBootLoaderMode();
        communicator.bootloaderMode = true;
        // Gives the bootloader five seconds to come up before any upload starts.
        sleep(5 * 1000);
    }

    /**
     * Reverts the bootloader mode
     */
    @Override
    public void exitBootloaderMode() throws Exception
    {
        //Leave the bootloader mode in the communicator
        communicator.exitBootLoaderMode();
        //Remove itself as a packet listener for the communicator
        communicator.removePacketListener(this);
        //Add back the firmware initiated packet listeners
        connection.addPecketListeners();
        // Mirrors enterBootloaderMode in reverse order: the bootloader listener is removed and the
        // firmware listeners restored before the communicator starts again.
        sleep(1000);
        communicator.start();
        sleep(500);
        if (log.getDebug())
            log.debug("[EmberCoordinatorConnection]  Exit bootloader mode after firmware update.", null);
    }

    /**
     *  Upload the ebl firmware image and runs it
     */
    @Override
    public void uploadAndRunEbl(URL firmwareResource) 
    {
        // Read later by the transfer thread that receivedPacket starts, so it must be set before
        // the state change below.
        this.firmwareResource = firmwareResource;
        successfullyRanEbl = false;
        setAction(ACTION_UPLOAD);
        setState(STATE_WAITING_FOR_MENU);
        // Blocks this thread while the listener callbacks and the transfer thread move the state;
        // returns early on timeout, on interrupt or when the prompt request fails.
        waitForState(STATE_EXITED, UPDATE_TOTAL_TIMEOUT);
        // The exited state alone is not enough, because run also sets it on a transfer failure;
        // only successfullyRanEbl marks a finished update.
        if (getState() != STATE_EXITED || !successfullyRanEbl)
        {
            log.error("Error is occured while uploading and running EBL image.", null);
        }
        // Sleeps even after a failure.
        sleep(RUN_TIMEOUT);
    }

    /**
     * Set the bootloaders state and notifies the state monitor
     * @param state
     */
    void setState(int state) 
    {
        synchronized (stateLock) 
        {
            if (log.getDebug())
                log.debug("Bootloader state changed to " + stateToString(state), null);
            this.state = state;
            // Wakes waitForState, which is blocked in stateLock.wait, so it rechecks the new state
            // at once.
            stateLock.notifyAll();
        }
    }
    
    /**
     * @return current state
     */
    int getState() 
    {
        synchronized (stateLock) 
        {
            return state;
        }
    }

    /**
     * Waits for a certain state. Sends a new line while waiting for the bootloader menu
     * @param state
     * @param timeout
     */
    void waitForState(int state, long timeout)
    {
        synchronized (stateLock) 
        {
            // The deadline is fixed from this start time; with 180000 ms the loop stops three
            // minutes after entry, however many wakeups occur.
            long now = System.currentTimeMillis();
            while (getState() != state && now + timeout > System.currentTimeMillis()) 
            {
                // While the menu is awaited, a new-line byte is resent on every pass, roughly
                // every three seconds or on each state change, so that the bootloader prints its
                // prompt.
                if (getState() == STATE_WAITING_FOR_MENU) 
                {
                    try 
                    {
                        communicator.sendPacket(NEW_LINE);
                    } 
                    catch (IOException e) 
                    {
                        log.error("Error while trying to bring up bootloader menu!", e);
                        return;
                    }
                }
                try 
                {
                    // wait releases stateLock, which lets setState run on the receiving or
                    // transfer thread and wake this loop.
                    stateLock.wait(3000);
                } 
                catch (InterruptedException e) 
                {
                    log.error("Interrupted!", e);
                    return;
                }
            }
        }
    }

    /**
     * Sets a certain action
     * @param action
     */
    void setAction(byte action) 
    {
        this.action = action;
    }
  
    /**
     * Handle incoming packet
     */
    public boolean receivedPacket(byte[] packet)
    {
        // Local target state, shadowing the field; each of the three action constants replaces the
        // -1.
        int state = -1;
        int i;
        switch (this.state) 
        {
            //Waiting for bootloader prompt
            case STATE_WAITING_FOR_MENU:
                // A prompt that arrives with the upload action leads to the wait for 'C'; with the
                // run action it ends the sequence successfully.
                if (readBootLoaderPrompt(packet)) 
                {
                    //Set a new state
                    switch (action) 
                    {
                        case ACTION_UPLOAD:
                            state = STATE_WAITING_FOR_C_CHARACTERS;
                            break;
                        case ACTION_RUN:
                            state = STATE_EXITED;
                            successfullyRanEbl = true;
                            break;
                        case ACTION_MENU:
                            state = STATE_BOOTLOADER_MENU;
                    }
                    //And also send the appropriate action
                    if (action != ACTION_MENU) 
                    {
                        // The action byte is the menu key to press; the menu-only action sends
                        // nothing.
                        try 
                        {
                            communicator.sendPacket(new byte[] {action});
                        } 
                        catch (IOException e) 
                        {
                            log.error("Error while selecting " + action + " from the bootloader menu!" , e);
                            // On a send failure the state stays unchanged, so the waiting loop
                            // keeps asking for the prompt.
                            return true;
                        }
                    }
                    setState(state);
                }
                break;
            //Waiting for "C" characters to begin transmission
            case STATE_WAITING_FOR_C_CHARACTERS:
                for (i = 0; i < packet.length; i++) 
                {
                    if (packet[i] == C) 
                    {
                        // The state changes before the thread starts, so later 'C' bytes reach the
                        // transferring branch instead of starting a second transfer.
                        setState(STATE_TRANSFERRING);
                        transfer();
                        break;
                    }
                }
                break;
            //Waiting for ACK or NACK
            case STATE_TRANSFERRING:
                // Every ACK or NACK byte in the packet signals the transfer thread; if both occur,
                // the last one decides lastTransferACK. Packets that arrive in other states are
                // ignored.
                for (i = -1; ++i < packet.length;) 
                {
                    switch (packet[i]) 
                    {
                        case ACK_BYTE:
                            ackReceived();
                            break;
                        case NACK_BYTE:
                            nackReceived();
                            break;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * To string
     */
    private String stateToString(int state) 
    {
        switch (state) 
        {
            case STATE_WAITING_FOR_MENU:
                return "WAITING FOR MENU";
            case STATE_WAITING_FOR_C_CHARACTERS:
                return "WAITING FOR C CHARACTERS";
            case STATE_TRANSFERRING:
                return "TRANSFERRING";
            case STATE_BOOTLOADER_MENU:
                return "BOOTLOADER MENU";
            case STATE_EXITED:
                return "EXITED";
        }
        return "UNKNOWN";
    }

    /**
     * Called by the receivedPacket method when a NACK is received in the communicator.
     */
    private void nackReceived() 
    {
        // Clearing the flag makes the send loop in run resend the same block at once rather than
        // wait out the timeout.
        synchronized (confirmationLock) 
        {
            log.error("NACK received while transferring file!" , null);
            lastTransferACK = false;
            confirmationLock.notifyAll();
        }
    }

    private void ackReceived() 
    {
        synchronized (confirmationLock) 
        {
            lastTransferACK = true;
            confirmationLock.notifyAll();
        }
    }

    /**
     * Start the file transfer thread
     */
    private void transfer() 
    {
        // The transfer waits on confirmationLock, so running it on its own thread keeps the thread
        // that delivers the ACK packets free.
        new Thread(this).start();
    }

    /**
     * Cycles through the bytes of a packet searching for the bootloader prompt string
     */
    private boolean readBootLoaderPrompt(byte[] packet) 
    {
        // Stops at the first full match, leaving any later bytes of the packet unscanned.
        for (int offset = 0; offset < packet.length && bootloaderPromptReadOffset < BL_PROMPT.length; offset++) 
        {
            if (packet[offset] == BL_PROMPT[bootloaderPromptReadOffset]) 
            {
                bootloaderPromptReadOffset++;
                if (bootloaderPromptReadOffset == BL_PROMPT.length) 
                {
                    // Reset so that the next prompt, after the upload, is matched from its first
                    // byte.
                    bootloaderPromptReadOffset = 0;
                    return true;
                }
            } 
            else 
            {
                // Any mismatching byte restarts the match; after two matched bytes, a wrong third
                // sets the count back to zero.
                bootloaderPromptReadOffset = 0;
            }
        }
        return false;
    }

    /**
     * The firmware transfer method. 
     * Takes portions of the firmware file and sends them as separate packets
     */
    @Override
    public void run() 
    {
        try 
        {
            // Block numbers start at 1 and wrap from 255 to 0, since one byte carries them.
            int packetIndex = 1;
            int sent = 0;
            int totalSize;
            int retries;
            final int PACKET_SIZE = 128;
            final int PACKET_OUT_OFFSET = 3;
            // Block layout: SOH, block number, its complement, 128 data bytes at offsets 3 to 130
            // and two CRC bytes at 131 and 132, 133 bytes in all.
            byte[] packetToSend = new byte[PACKET_SIZE + PACKET_OUT_OFFSET + 2];
            packetToSend[0] = SOH;
            InputStream firmwareFileStream = firmwareResource.openStream();
            // An estimate from the stream, used only for progress logging.
            totalSize = firmwareFileStream.available();
            currentPacketOffset = PACKET_OUT_OFFSET;
            boolean endOfStream = false;
            while (!endOfStream) 
            {
                // A full block went out on the previous pass, so filling starts again at the data
                // start.
                if (currentPacketOffset == PACKET_OUT_OFFSET + PACKET_SIZE) 
                {
                    currentPacketOffset = PACKET_OUT_OFFSET;
                }
                if (packetIndex == 256) 
                {
                    packetIndex = 0;
                }
                packetToSend[1] = (byte)(packetIndex & 0xff);
                // Complement of the block number: block 1 gives 254 (0xFE).
                packetToSend[2] = (byte)(255 - (packetIndex & 0xff));
                // Reads only into the free part of the data area, so partial reads accumulate
                // across passes into one block.
                int read = firmwareFileStream.read(packetToSend, 
                                                   currentPacketOffset,
                                                   PACKET_OUT_OFFSET + PACKET_SIZE - currentPacketOffset);
                if (read < 0) 
                {
                    endOfStream = true;
                    // At end of stream with no pending bytes there is no final block to pad and
                    // send.
                    if (currentPacketOffset == PACKET_OUT_OFFSET) 
                    {
                        break;
                    }
                } 
                else 
                {
                    currentPacketOffset = currentPacketOffset + read;
                }
                // A short block before end of stream waits 100 ms and reads again; at end of
                // stream it is padded with 0x1A up to offset 131.
                if (currentPacketOffset != PACKET_OUT_OFFSET + PACKET_SIZE) 
                {
                    if (endOfStream) 
                    {
                        while (currentPacketOffset < packetToSend.length - 2) 
                        {
                            packetToSend[currentPacketOffset] = 0x1A; //fill with ctr-Z
                            currentPacketOffset++;
                        }
                    } 
                    else 
                    {
                        sleep(100);
                        continue;
                    }
                }
                //Construct and send the packet
                setChecksum(packetToSend);
                packetIndex++;
                retries = 10;
                synchronized (confirmationLock) 
                {
                    lastTransferACK = false;
                    // Up to ten sends, each waiting up to ten seconds; an ACK ends the loop, and a
                    // NACK wakes the wait early and causes an immediate resend.
                    do 
                    {
                        communicator.sendPacketRaw(packetToSend);
                        confirmationLock.wait(DEFAULT_TIMEOUT);
                    } 
                    while (!lastTransferACK && --retries > 0);
                    // The IOException is caught below, which moves the state to exited with no
                    // success flag.
                    if (retries == 0 && !lastTransferACK) 
                    {
                        throw new IOException("Communication error while transferring ebl file!");
                    }
                }
                // Counts whole blocks, so the last padded block also counts as 128.
                sent += PACKET_SIZE;
                // packetIndex is 1 only right after the block numbered 0, once every 256 blocks.
                // After 256 blocks, sent is 32768, so a 65536-byte estimate logs 50%; a zero
                // estimate skips the division.
                if (log.getDebug() && packetIndex == 1 && totalSize > 0) 
                {
                    log.debug("Firmware Loading progress report: " + ((100 * sent) / totalSize) + "%." , null);
                }
            }
            //If the last packet was 128 bytes, the traversal will end up here, without crashing the loop
            communicator.sendPacketRaw(new byte[] {EOT});
            // After EOT the bootloader shows its menu again, and the run action makes
            // receivedPacket select run and finish.
            setAction(ACTION_RUN);
            setState(STATE_WAITING_FOR_MENU);
        } 
        catch (Throwable t) 
        {
            log.error("Exception occurred while transferring file!" , t);
            // Any failure, including an interrupted wait, ends the sequence so uploadAndRunEbl
            // stops waiting.
            setState(STATE_EXITED);
        }
    }
    
    /**
     * Just a wrapper
     */
    private void sleep(long delay) 
    {
        try 
        {
            // An interruption is swallowed, and the caller continues as if the full delay had
            // passed.
            Thread.sleep(delay);
        } 
        catch (InterruptedException e) 
        {
        }
    }

    /**
     * Fills the last two bytes of the packet with a checksum.
     * @param packetToSend
     */
    private static void setChecksum(byte[] packetToSend) 
    {
        final int CRC_LENGTH = 128;
        final int CRC_OFFSET = 3;
        // Only the 128 data bytes are covered; the three header bytes are excluded.
        int crc = BootloaderModeHandlerUART.getCRC(packetToSend, CRC_OFFSET, CRC_LENGTH);
        packetToSend[CRC_OFFSET + CRC_LENGTH] = (byte)(crc >> 8);
        packetToSend[CRC_OFFSET + CRC_LENGTH + 1] = (byte)(crc & 0xff);
    }

    /**
     * CRC16 (XMODEM) checksum of a portion of the packet
     */
    private static int getCRC(byte[] packet, int offset, int length) 
    {
        int i;
        int crc = 0;
        int end = offset + length;
        for (int j = offset; j < end; j++)
        {
            // A negative byte sign-extends here, but only bits above 15 are affected and the final
            // mask drops them, so the result matches an unsigned computation.
            crc ^= packet[j] << 8;
            for (i = 0; i < 8; i++) 
            {
                if ((crc & 0x8000) == 0x8000) 
                {
                    crc = (crc << 1) ^ POLINOMIAL;
                }
                else
                {
                    crc = crc << 1;
                }
            }
        }
        return crc & 0xffff;
    }
}
