/*
 * Updates the NCP firmware through its standalone bootloader with an XMODEM transfer using CRC-16.
 * enterBootloaderMode stops normal traffic, installs a BootloaderMessageHandler as packet
 * listener, resets the device and checks that a bootloader answers the query byte. uploadAndRunEbl
 * then streams the image in 128-byte blocks, each framed with SOH, block number, its complement
 * and a CRC, and closes with EOT. exitBootloaderMode removes the listener, releases any waiter and
 * restarts the communicator. Each exchange blocks on the handler's lock, which permits one
 * outstanding action at a time, and the XMODEM state, buffer position and block number live in
 * fields that carry over between these calls.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.spi;

import com.zalnoren.mbs.impl.services.zigbee.ember.BootloaderModeHandler;
import com.zalnoren.mbs.services.zigbee.driver.PacketListener;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BootloaderModeHandlerSPI extends BootloaderModeHandler {

    public static final byte STANDALONE_BOOTLOADER_NORMAL_MODE = 1;
    public static final byte STANDALONE_BOOTLOADER_RECOVERY_MODE = 0;

    public static final int DATA_SIZE = 128;
    public static final int HEADER_SIZE = 3;
    public static final int FOOTER_SIZE = 2;
    /**
     * 3 + 128 + 2 = 133 bytes: control, block number and complement at 0..2, data at 3..130, CRC
     * high byte at 131 and low byte at 132.
     */
    public static final int FULL_BLOCK_SIZE = HEADER_SIZE + DATA_SIZE + FOOTER_SIZE;

    public static final int CONTROL_OFFSET = 0;
    public static final int BLOCK_NUM_OFFSET = 1;
    public static final int BLOCK_COMP_OFFSET = 2;
    public static final int DATA_OFFSET = 3;
    public static final int CRC_H_OFFSET = 131;
    public static final int CRC_L_OFFSET = 132;

    public static final byte BOOTLOADER_QUERY = (byte) 0x51;  // Q
    public static final byte BOOTLOADER_QUERYFOUND = 0x1a;
    public static final byte XMODEM_FILEDONE = 0x17;
    public static final byte XMODEM_BLOCKOK = 0x19;
    public static final byte XMODEM_SOH = 0x01;
    public static final byte XMODEM_EOT = 0x04;
    public static final byte XMODEM_ACK = 0x06;
    public static final byte XMODEM_NAK = 0x15;
    public static final byte XMODEM_CAN = 0x18;
    public static final byte XMODEM_PAD = (byte) 0xFF;

    /**
     * 0x1021 is the CRC-16-CCITT polynomial that XMODEM-CRC uses.
     */
    private static final short POLINOMIAL = 0x1021;

    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_START_TRANSMISSION = 1;
    public static final int STATE_SENDING = 2;

    private final EmberCommunicatorSPI communicator;
    private final EmberCoordinatorConnectionSPI connection;
    private int xmodemState = STATE_UNINITIALIZED;
    /**
     * buffFinger counts the bytes already in dataBuff and stays between 0 and DATA_SIZE; blockNum
     * is a byte, so after 255 it wraps to 0, which gives the 8-bit block counter XMODEM sends.
     */
    private int buffFinger;
    private byte blockNum;

    private byte[] dataBuff = new byte[DATA_SIZE];
    private byte[] fullBlock = new byte[FULL_BLOCK_SIZE];

    private final BootloaderMessageHandler bootloaderMessageHandler;

    public BootloaderModeHandlerSPI(TransmitServiceAccess transmitService, EmberCoordinatorConnectionSPI connection, EmberCommunicatorSPI communicator, BasicTracker tracker, Log log) {
        super(transmitService, connection, communicator, tracker, log);
        this.connection = connection;
        this.communicator = communicator;
        bootloaderMessageHandler = new BootloaderMessageHandler(communicator);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zigbee.ember.BootloaderModeHandler#enterBootloaderMode()
     */
    public void enterBootloaderMode() throws Exception {
        // Normal communication is stopped before the bootloader listener is added and the mode
        // switched, so EZSP handling does not take the bootloader's replies; the ioctl thread is
        // started only once initialisation has passed.
        communicator.stop();
        communicator.addPacketListener(bootloaderMessageHandler);

        communicator.enterBootLoaderMode();

        communicator.bootloaderMode = true;

        // Passing true puts the state straight into STATE_SENDING, so xmodemSendData never waits
        // for the 'C' start character; a failed bootloader query throws here.
        xmodemInitState(true);

        communicator.startIoctlThread();
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zigbee.ember.BootloaderModeHandler#exitBootloaderMode()
     */
    public void exitBootloaderMode() throws Exception {
        communicator.exitBootLoaderMode();

        communicator.removePacketListener(bootloaderMessageHandler);
        // stop() fills response and ack with empty arrays and notifies, so any thread still
        // blocked in a wait returns at once.
        bootloaderMessageHandler.stop();

        connection.addPecketListeners();

        Thread.sleep(1000);

        communicator.start();

        if (log.getDebug()) {
            log.debug("[EmberCoordinatorConnection] [enterBootloaderMode] Exit bootloader mode after firmware update.", null);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {}
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zigbee.ember.BootloaderModeHandler#uploadAndRunEbl(java.net.URL)
     */
    public void uploadAndRunEbl(URL firmwareResource) {
        // Any failure, including an incomplete transfer, is only logged; the method returns
        // normally either way.
        try {
            log.info("[EmberCoordinatorConnection] Upload firmware resource: " + firmwareResource);
            transferFile(firmwareResource);
        } catch (Throwable ex) {
            log.error("Error is occured while uploading and running EBL image.", ex);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {}
    }

    private void transferFile(URL firmwareResource) throws IOException {
        InputStream firmwareFileStream = firmwareResource.openStream();
        boolean sent = xmodemSendData(firmwareFileStream);
        firmwareFileStream.close();
        // A false result from the transfer becomes an IOException, which uploadAndRunEbl catches
        // and logs.
        if (!sent) {
            throw new IOException("XMODEM transfer of firmware image did not complete.");
        }
    }

    /**
     * Hardware reset of NCP after successful firmware update.
     * @throws IOException
     */
    protected void rebootNCPAfterUpdate() throws IOException {
        communicator.ioctl_int(29440, 0, false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}
    }

    private void xmodemInitState(boolean startImmediately) throws IOException {
        if (startImmediately) {
            xmodemState = STATE_SENDING;
        } else {
            xmodemState = STATE_START_TRANSMISSION;
        }
        // Counters are reset for a new transfer; XMODEM numbers the first block 1.
        buffFinger = 0;
        blockNum = 1;

        // Same reset ioctl as rebootNCPAfterUpdate; its status is only logged, not checked.
        int resetStatus = communicator.ioctl_int(29440, 0, false);
        log.info("[EmberCoordinatorConnection] Reset ioctl returns: " + resetStatus);

        communicator.ioctl_int(29441, 0, false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}

        byte[] packet = bootloaderMessageHandler.sendBootloaderQuery();

        // The query fails when no packet arrived within the timeout (null), when stop() left an
        // empty array, or when the first byte is not BOOTLOADER_QUERYFOUND (0x1a).
        if ((packet == null) || (packet.length == 0) || (packet[0] != BOOTLOADER_QUERYFOUND)) {
            throw new IOException("Bootload query FAILED. Return: " + ((packet == null) || (packet.length == 0) ? "null" : String.valueOf(packet[0])));
        }

        if (log.getDebug()) {
            log.debug("[EmberCoordinatorConnection] [enterBootloaderMode] BOOTLOADER_QUERYFOUND. Return: " + packet[0], null);
        }

        communicator.ioctl_int(29441, 0, false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}
    }

    /**
     * Copies the first byte of the matching packet into status[0]; with expect false any arriving
     * byte counts as success.
     */
    private boolean bootloaderWaitChar(byte[] status, boolean expect, byte expected) throws IOException {

        byte[] response = bootloaderMessageHandler.waitChar(expected);
        status[0] = response[0];

        if (log.getDebug()) {
            log.debug("XMODEM WCHAR: " + (response[0]), null);
        }

        if (expect) {
            return (response[0] == expected);
        }

        return true;
    }

    /**
     * Succeeds only when an SOH block is answered by XMODEM_BLOCKOK or an EOT by XMODEM_FILEDONE;
     * the second packet's byte, the ack, goes into status[0] separately.
     */
    private boolean bootloaderSendData(byte[] data, byte[] status) throws IOException {

        byte[] response = bootloaderMessageHandler.sendData(data, status);

        if (log.getDebug()) {
            log.debug("XMODEM SNDRSP: " + (data[0]) + ", " + (response[0]) + ", " + (status[0]), null);
        }

        return ((data[0] == XMODEM_SOH) && (response[0] == XMODEM_BLOCKOK)) ||
               ((data[0] == XMODEM_EOT) && (response[0] == XMODEM_FILEDONE));
    }

    private boolean xmodemSendBlock(byte blockNum, byte[] data) throws IOException {
        int retry = 5;
        int crc = 0;

        byte[] status = new byte[] {XMODEM_NAK};

        // Build the block
        fullBlock[CONTROL_OFFSET] = XMODEM_SOH;
        fullBlock[BLOCK_NUM_OFFSET] = blockNum;
        // The complement lets the receiver check the number, e.g. block 1 is followed by 0xFE.
        fullBlock[BLOCK_COMP_OFFSET] = (byte) (~blockNum);
        System.arraycopy(data, 0, fullBlock, DATA_OFFSET, DATA_SIZE);

        // Compute CRC
        crc = getCRC(data, 0, data.length);
        fullBlock[CRC_H_OFFSET] = (byte) ((crc >> 8) & 0xFF);
        fullBlock[CRC_L_OFFSET] = (byte) (crc & 0xFF);

        // Try to send it
        while ((status[0] != XMODEM_ACK) && (retry > 0)) {
            if (!bootloaderSendData(fullBlock, status)) {
                if (log.getDebug()) {
                    log.debug("XMODEM sendBlock() fail " + (5 - retry + 1), null);
                }
                return false;
            }
            retry--;
        }

        return (status[0] == XMODEM_ACK);
    }

    private boolean xmodemSendData(InputStream firmwareFileStream) throws IOException {
        // debug is a local constant true, so the messages below reach log.debug without the
        // log.getDebug() check used elsewhere.
        boolean debug = true;
        byte[] status = new byte[1];

        // Do we need to start?
        if (xmodemState == STATE_START_TRANSMISSION) {
            // Wait for C
            if (!bootloaderWaitChar(status, true, (byte) 67)) {
                if (debug) {
                    log.debug("XMODEM NoC\n", null);
                }
                return false;
            }
            if (debug) {
                log.debug("XMODEM sending\n", null);
            }
            xmodemState = STATE_SENDING;
        }

        // Are we sending data?
        if (xmodemState != STATE_SENDING) {
            if (debug) {
                log.debug("XMODEM badstate\n", null);
            }
            return false;
        }

        // Send more data
        int r;
        // available() serves as the image size for progress; if it reports 0, no progress is
        // logged. With 1000 bytes, the first block gives 100 * 128 / 1000 = 12%.
        int totalSize = firmwareFileStream.available();
        int sentSize = 0;

        int progressSize = 0;
        // Each read asks for at most DATA_SIZE - buffFinger bytes, so short reads accumulate in
        // dataBuff until exactly 128 bytes are ready and buffFinger never passes DATA_SIZE.
        while ((r = firmwareFileStream.read(dataBuff, buffFinger, DATA_SIZE - buffFinger)) != -1) {
            buffFinger += r;

            // Do we have a full packet to send?
            if (buffFinger >= DATA_SIZE) {
                if (debug) {
                    log.debug("XMODEM block: " + blockNum, null);
                }
                if (!xmodemSendBlock(blockNum, dataBuff)) {
                    if (debug) {
                        log.debug("XMODEM sendblock err\n", null);
                    }
                    return false;
                }
                buffFinger = 0;
                blockNum++;

                // Progress
                sentSize += DATA_SIZE;
                if (totalSize > 0) {
                    int progress = 100 * sentSize / totalSize;
                    if (progress != progressSize) {
                        progressSize = progress;
                        log.info("[EmberCoordinatorConnection]  Firmware Update progress... " + progress + "%");
                    }
                }
                // Back to top
            }

        }

        // Check for suffix
        if (buffFinger != 0) {
            // Pad the data
            while (buffFinger < DATA_SIZE) {
                dataBuff[buffFinger++] = XMODEM_PAD;
            }
            // Send packet
            if (debug) {
                log.debug("XMODEM final block: " + blockNum, null);
            }

            boolean result = xmodemSendBlock(blockNum, dataBuff);
            if (!result) {
                return false;
            }
        }

        // Send EOT
        if (debug) {
            log.debug("XMODEM EOT " + blockNum, null);
        }
        // EOT is a single byte; only the ack byte in status decides success here, and the response
        // check of bootloaderSendData is not used.
        bootloaderSendData(new byte[] {XMODEM_EOT}, status);
        if (status[0] != XMODEM_ACK) {
            if (debug) {
                log.debug("XMODEM NoEOTAck\n", null);
            }
            return false;
        }

        return true;
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0 and no final XOR, processing each byte most
     * significant bit first. Sign extension of negative bytes in packet[j] << 8 sets only bits
     * above 15, which shifting never moves into the low 16 bits and the final mask drops.
     */
    private static int getCRC(byte[] packet, int offset, int length) {
        int crc = 0;
        int end = offset + length;
        for (int j = offset; j < end; j++) {
            crc ^= (packet[j] << 8);
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) == 0x8000) {
                    crc = (crc << 1) ^ POLINOMIAL;
                } else {
                    crc = crc << 1;
                }
            }
        }
        return (crc & 0xFFFF);
    }

    /**
     * Class implementing bootloaderMessageHandler.
     */
    static class BootloaderMessageHandler implements PacketListener {

        /**
         * A data send waits twice as long (20 s) as a query or character wait (10 s) because it
         * needs two packets, a response and an ack.
         */
        private static final long WAIT_FOR_PACKET_TIMEOUT = 10000;
        private static final long WAIT_FOR_PACKET_TIMEOUT2 = WAIT_FOR_PACKET_TIMEOUT * 2;
        private static final byte[] BOOTLOADER_QUERY_PACKET = {BOOTLOADER_QUERY};

        private static final int BOOTLOADER_QUERY_ACTION = 1;
        private static final int SEND_DATA_ACTION = 2;
        private static final int WAIT_CHAR_ACTION = 3;

        private final EmberCommunicatorSPI communicator;
        private final Object lock = new Object();
        private byte[] response;
        private byte[] ack;
        /**
         * 0 means idle; each request sets an action under the lock, and both wait methods reset it
         * to 0 even on timeout, so the next request is not rejected.
         */
        private int action;
        private byte waitChar;

        public BootloaderMessageHandler(EmberCommunicatorSPI communicator) {
            this.communicator = communicator;
        }

        void stop() {
            synchronized (lock) {
                response = new byte[0];
                ack = new byte[0];
                lock.notifyAll();
            }
        }

        /* (non-Javadoc)
         * @see com.zalnoren.mbs.services.zigbee.driver.PacketListener#receivedPacket(byte[])
         */
        public boolean receivedPacket(byte[] packet) {
            // Returns true only for a packet that completes the awaited action; with no action
            // pending (0) every packet is declined.
            synchronized (lock) {
                switch (action) {
                    case SEND_DATA_ACTION:
                        // In a data exchange the first packet becomes the response and the next
                        // one the ack; waiters are woken only once both are present.
                        if (response == null) {
                            response = packet;
                        } else {
                            ack = packet;
                        }
                        if ((response != null) && (ack != null)) {
                            lock.notifyAll();
                            return true;
                        }
                        break;

                    case BOOTLOADER_QUERY_ACTION:
                        response = packet;
                        lock.notifyAll();
                        return true;

                    case WAIT_CHAR_ACTION:
                        // While waiting for a character, packets starting with any other byte are
                        // ignored.
                        if (waitChar == packet[0]) {
                            response = packet;
                            lock.notifyAll();
                            return true;
                        }
                        break;
                }
                return false;
            }
        }

        public byte[] sendBootloaderQuery() throws IOException {
            synchronized (lock) {
                // The action is checked and set under the lock, but the packet is sent after
                // releasing it so receivedPacket can take the lock when the reply comes.
                if (action != 0) {
                    throw new IOException("SendBootloaderQuery error. Previous action \"" + action + "\" is not finished yet.");
                }
                response = null;
                action = BOOTLOADER_QUERY_ACTION;
            }
            communicator.sendPacket(BOOTLOADER_QUERY_PACKET);
            waitForResponse();

            return response;
        }

        public byte[] sendData(byte[] data, byte[] status) throws IOException {
            synchronized (lock) {
                if (action != 0) {
                    throw new IOException("SendData error. Previous action \"" + action + "\" is not finished yet.");
                }
                response = null;
                ack = null;
                action = SEND_DATA_ACTION;
            }
            communicator.sendPacket(data);
            waitForResponseAndAck(status);

            return response;
        }

        public byte[] waitChar(byte character) throws IOException {
            synchronized (lock) {
                waitChar = character;
                if (action != 0) {
                    throw new IOException("WaitChar error. Previous action \"" + action + "\" is not finished yet.");
                }
                response = null;
                action = WAIT_CHAR_ACTION;
            }
            // Nothing is sent here; the method only waits for the bootloader to send the character
            // on its own.
            waitForResponse();

            return response;
        }

        /**
         * Waits for both the response and the ack packet; the ack byte, if any, is stored in status[0].
         */
        private void waitForResponseAndAck(byte[] status) {
            long startTime = System.currentTimeMillis();
            long waitTime = 0;

            synchronized (lock) {
                // The loop recomputes elapsed time after each wake-up, so spurious wake-ups and
                // swallowed interrupts still end after at most WAIT_FOR_PACKET_TIMEOUT2 in total.
                while (((response == null) || (ack == null)) && (waitTime < WAIT_FOR_PACKET_TIMEOUT2)) {
                    try {
                        lock.wait(WAIT_FOR_PACKET_TIMEOUT2 - waitTime);
                    } catch (InterruptedException e) {
                    }
                    waitTime = System.currentTimeMillis() - startTime;
                }

                action = 0;

                // On timeout without an ack, status[0] keeps its earlier value, e.g. the
                // XMODEM_NAK set by xmodemSendBlock, so the block counts as not acknowledged.
                if (ack != null) {
                    status[0] = ack[0];
                }
            }
        }

        /**
         * Same timed wait for a single packet; on timeout response stays null and callers receive
         * null.
         */
        private void waitForResponse() {
            long startTime = System.currentTimeMillis();
            long waitTime = 0;

            synchronized (lock) {
                while ((response == null) && (waitTime < WAIT_FOR_PACKET_TIMEOUT)) {
                    try {
                        lock.wait(WAIT_FOR_PACKET_TIMEOUT - waitTime);
                    } catch (InterruptedException e) {
                    }
                    waitTime = System.currentTimeMillis() - startTime;
                }

                action = 0;
            }
        }
    }
}
