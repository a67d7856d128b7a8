/*
 * Sends Telegesis AT commands over a Communicator and turns the replies into values: the firmware
 * version, S-register contents, the IEEE address, the PAN ID, the current channel and the quietest
 * channel from an energy scan. Each query follows one pattern. It registers a
 * TelegesisResponseListener built with a fresh lock object, sends the command while holding that
 * lock, and waits on the lock with a timeout until the listener fills in its field. It then
 * unregisters the listener and parses the result. The listener's numeric selector decides which
 * reply field it fills. currentChannel and channelsCount are shared state: manageChannelChanges
 * sets the count that the energy scan waits for and records the channel, and switchChannel
 * replaces it.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class which offers some methods for Telegesis-specific AT commands
 * processing.
 */
public class ATCommandsManager extends SRegisterManager {

    /**
     * Used only by notifyHighPacketLoss, which posts the event for the coordinator connection cc.
     */
    private final ZigBeeEventsDispatcher zigbeeEventsDispatcher;
    private final CoordinatorConnection cc;

    /**
     * Last known channel. establishCurrentChannel sets it from network info and clears it to null
     * when that reply cannot be parsed, and switchChannel replaces it.
     */
    private ChannelChoiceInfo currentChannel = null;
    /**
     * Changed through setConnectionClosed; while it is true, notifyHighPacketLoss posts no event.
     */
    private boolean connectionClosed = false;

    //represents the count of set bits in channels mask
    private int channelsCount = 0;


    public ATCommandsManager(Communicator communicator, CoordinatorConnection cc,
                             ZigBeeEventsDispatcher zigbeeEventsDispatcher, Log log) {

        super(communicator, log);

        this.cc = cc;
        this.zigbeeEventsDispatcher = zigbeeEventsDispatcher;
    }

    /**
     * Returns the firmware version reported for ATI, or null if no reply fills it within 10
     * seconds; a timeout throws no exception.
     */
    public String getFirmwareVersion() throws IOException {
        long timeout = 10000; //10 seconds
        final Object firmwareLock = new Object();
        final TelegesisResponseListener firmwareListener
                = new TelegesisResponseListener(firmwareLock, 0);
        // The listener is added before the command is sent, so a reply that arrives at once is
        // still seen.
        communicator.addPacketListener(firmwareListener);

        String result = null;
        // The send happens inside the synchronized block, so a listener that notifies on this lock
        // must wait for the lock and cannot signal before the wait starts.
        synchronized (firmwareLock) {
            communicator.sendPacket("ATI\r\n".getBytes());
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                public boolean isWaiting() {
                    return firmwareListener.firmwareVersion == null;
                }
            }, firmwareLock, timeout);
            result = firmwareListener.firmwareVersion;
        }
        communicator.removePacketListener(firmwareListener);
        return result;
    }

    /**
     * Reads a 16-bit S-register with the query built by getRegisterPayload. Unlike the other
     * getters, a missing reply becomes an IOException instead of a null result.
     */
    public int getRegisterValue16Bit(int id) throws IOException {
        long timeout = 10000; //10 seconds
        final Object registerLock = new Object();
        final TelegesisResponseListener registerListener
                = new TelegesisResponseListener(registerLock, 8);
        communicator.addPacketListener(registerListener);

        Integer result = null;
        synchronized (registerLock) {
            communicator.sendPacket(getRegisterPayload(id));
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                public boolean isWaiting() {
                    return registerListener.sRegisterValue == null;
                }
            }, registerLock, timeout);
            result = registerListener.sRegisterValue;
        }
        communicator.removePacketListener(registerListener);
        if (result == null) {
            throw new IOException("Failed to read 16-bit S-register: " + id);
        }
        return result.intValue();
    }

    /**
     * Sends the same ATI command as getFirmwareVersion but reads the listener's macAddress field,
     * returning null on timeout.
     */
    public byte[] getIEEEAddress() throws IOException {
        long timeout = 10000; //10 seconds
        final Object firmwareLock = new Object();
        final TelegesisResponseListener firmwareListener
                = new TelegesisResponseListener(firmwareLock, 7);
        communicator.addPacketListener(firmwareListener);

        String result = null;
        synchronized (firmwareLock) {
            communicator.sendPacket("ATI\r\n".getBytes());
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                public boolean isWaiting() {
                    return firmwareListener.macAddress == null;
                }
            }, firmwareLock, timeout);
            result = firmwareListener.macAddress;
        }
        communicator.removePacketListener(firmwareListener);

        byte[] macAddress = null;
        if (result != null) {
            macAddress = new byte[8];
            // i takes the values 0, 2, …, 14, so eight pairs of hex characters become eight bytes.
            // For example, "000D6F0000123456" gives 0x00, 0x0D, 0x6F and so on. result must hold
            // at least 16 characters or substring throws.
            for (int i = 0; i < 15; i += 2) {
                macAddress[i /2] = (byte) Integer.parseInt(result.substring(i, i + 2), 16);
            }
        }
        return macAddress;
    }

    /**
     * Returns the PAN ID from the AT+N? reply, formatted like "[0x1A, 0x2B]". It returns "not
     * available" when no reply arrives or the reply cannot be parsed, and establishPAN compares
     * against that exact string.
     */
    public String getPanID() throws IOException {
        long timeout = 10000; //10 seconds
        final Object panidLock = new Object();
        final TelegesisResponseListener panidListener
                = new TelegesisResponseListener(panidLock, 1);
        communicator.addPacketListener(panidListener);

        byte[] netInfo = null;
        synchronized (panidLock) {
            communicator.sendPacket("AT+N?\r\n".getBytes());
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                public boolean isWaiting() {
                    return panidListener.networkInfo == null;
                }
            }, panidLock, timeout);
            netInfo = panidListener.networkInfo;
        }
        communicator.removePacketListener(panidListener);

        byte delimiter = (byte) ',';
        boolean reading = false;
        int startIndex = -1;

        if (netInfo != null && netInfo.length >= 2) {
            // Walks backwards through the reply. The first comma met (the last one in the reply)
            // only sets reading, and the second sets startIndex just after itself, so the PAN ID
            // comes from the next-to-last comma-separated field. Index 0 is never examined.
            for (int i = netInfo.length - 1; i > 0; i--) {
                if (!reading) {
                    if (netInfo[i] == delimiter) {
                        reading = true;
                    }
                } else {
                    if (netInfo[i] == delimiter) {
                        startIndex = i + 1;
                        break;
                    }
                }
            }
        }
        // Four characters must follow startIndex; for example, a field "1A2B" yields "[0x1A,
        // 0x2B]".
        if (startIndex != -1 && netInfo.length >= startIndex + 4) {
            return "[0x" + (char) netInfo[startIndex] + (char) netInfo[startIndex + 1]
                    + ", 0x" + (char) netInfo[startIndex + 2] + (char) netInfo[startIndex + 3] + "]";
        } else {
            return "not available";
        }
    }

    /**
     * Returns true at once when getPanID already reports a PAN. Otherwise it sends AT_EN and waits
     * up to 32 seconds for the listener's joinedPAN.
     */
    public boolean establishPAN() throws IOException {
        if ("not available".equals(getPanID())) {
            long timeout = 32000; //32 seconds
            final Object panidLock = new Object();
            final TelegesisResponseListener panidListener
                    = new TelegesisResponseListener(panidLock, 2);
            communicator.addPacketListener(panidListener);

            boolean joined = false;
            synchronized (panidLock) {
                long time = System.currentTimeMillis();
                communicator.sendPacket(TelegesisConstants.AT_EN);

                // wait can return before a reply arrives, so the loop rechecks both the reply
                // field and the elapsed time against the timeout. Any exception from wait is
                // swallowed and the loop continues.
                while (panidListener.joinedPAN == null
                        && (System.currentTimeMillis() - time < timeout)) {

                    try {
                        panidLock.wait(timeout);
                    } catch (Exception e) {}
                    // joinedPAN is set only when the listener has a reply, so the result is
                    // false when no reply arrives in time.
                    joined = panidListener.joinedPAN != null;
                }
            }
            communicator.removePacketListener(panidListener);
            return joined;
        }
        return true;
    }

    /**
     * Queries AT+N? and parses the field after the first comma. Two characters there give the
     * channel, and two bytes starting three positions later give the energy level. Returns the
     * channel, or -1 when the reply is missing or too short. An IOException from sending is only
     * logged, so the method then waits the full 10 seconds.
     */
    public int establishCurrentChannel() {
        final Object responseListenerLock = new Object();
        final TelegesisResponseListener responseListener
                = new TelegesisResponseListener(responseListenerLock, 1);
        communicator.addPacketListener(responseListener);

        synchronized (responseListenerLock) {
            try {
                communicator.sendPacket("AT+N?\r\n".getBytes());
            } catch (IOException e) {
                log.error("Failed to send network info request!", e);
            }
            long timeout = 10000L;
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                @Override
                public boolean isWaiting() {
                    return responseListener.networkInfo == null;
                }
            }, responseListenerLock, timeout);
        }
        communicator.removePacketListener(responseListener);

        byte delimiter = (byte) ',';
        int startIndex = -1;
        byte[] netInfo = responseListener.networkInfo;

        if (netInfo != null && netInfo.length >= 2) {
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i] == delimiter) {
                    startIndex = i + 1;
                    break;
                }
            }
            if (startIndex != -1 && netInfo.length >= startIndex + 4) {
                int channel = ByteUtils.parseInt(ByteUtils.bytesToCharString(netInfo, startIndex, 2));
                //skip hex marks
                int energyLevel = ByteUtils.parseInt("0x" + ByteUtils.bytesToHexStringAsIs(netInfo, startIndex + 3, 2));
                currentChannel = new ChannelChoiceInfo(channel, energyLevel);
                responseListener.networkInfo = null;
                return channel;
            } else {
                // currentChannel is cleared only on this path; when no usable reply arrives at all
                // (the outer else), it keeps its previous value.
                currentChannel = null;
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Counts the set bits in the low 16 bits of the mask and adds them to channelsCount's current
     * value; for example, mask 0x0003 adds 2.
     */
    public void setChannelsCount(int channels) {
        int bit = 1;
        for (int i = 0; i < 16; i++) {
            if ((channels & bit) != 0) {
                channelsCount++;
            }
            bit <<= 1;
        }
    }

    /**
     * Runs an energy scan and waits until channelsCount entries arrive or 10 seconds pass, then
     * picks the entry with the least noise. Returns null when no entry arrived; a partial list is
     * still used.
     */
    public ChannelChoiceInfo getChannelWithLeastBackgroundNoise() {
        int idx = -1;
        int minNoise = 0;

        final Object responseListenerLock = new Object();
        final TelegesisResponseListener responseListener
                = new TelegesisResponseListener(responseListenerLock, 3, channelsCount);
        communicator.addPacketListener(responseListener);

        synchronized (responseListenerLock) {
            try {
                communicator.sendPacket(TelegesisConstants.ESCAN);
            } catch (IOException e) {
                log.error("Failed to send energy scan request!", e);
            }
            long timeout = 10000L;
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                @Override
                public boolean isWaiting() {
                    return responseListener.escanInfo == null || responseListener.escanInfo.size() < channelsCount;
                }
            }, responseListenerLock, timeout);
        }
        communicator.removePacketListener(responseListener);

        List escanInfo = responseListener.escanInfo;
        if (escanInfo == null || escanInfo.isEmpty()) {
            return null;
        } else {
            for (int i = 0; i < escanInfo.size(); i++) {
                // Each entry reads "index:noise", with the index in decimal and the noise in hex.
                // For example, "11:A0" and "15:3F" give noise 160 and 63, so channel 15 with 63 is
                // chosen. On equal noise the earlier entry is kept because the comparison is
                // strict.
                StringTokenizer infoChunk = new StringTokenizer(new String((byte[]) escanInfo.get(i)), ":");
                int currentIdx = Integer.parseInt(infoChunk.nextToken(), 10);
                int noise = Integer.parseInt(infoChunk.nextToken(), 16);
                if (idx == -1 || noise < minNoise) {
                    idx = currentIdx;
                    minNoise = noise;
                }
            }
            return new ChannelChoiceInfo(idx, minNoise);
        }
    }

    /**
     * Copies the CCHANGE prefix into a 15-byte buffer, writes the channel as two characters at
     * offsets 11 and 12, and ends with CR LF. currentChannel is updated only after sendPacket
     * returns without an exception.
     */
    public void switchChannel(ChannelChoiceInfo channelInfo) throws IOException {
        byte[] cChange = new byte[15];
        System.arraycopy(TelegesisConstants.CCHANGE, 0, cChange, 0, TelegesisConstants.CCHANGE.length);
        ByteUtils.writeString(ByteUtils.toHexString(channelInfo.getChannel(), 2, false), cChange, 11, 2);
        cChange[13] = '\r';
        cChange[14] = '\n';
        communicator.sendPacket(cChange);
        currentChannel = channelInfo;
    }

    /**
     * Fills a 62-byte buffer at fixed offsets: the address hex at 11 to 26, the comma at 27, the
     * key hex at 28 to 59 and CR LF at 60 and 61. So ieeeAddress must yield 16 characters and dslk
     * 32.
     */
    public void setDeviceSpecificLinkKey(byte[] ieeeAddress, byte[] dslk) throws IOException {
        //command prefix, address as 16 hex chars, ',', key as 32 hex chars, CR LF
        byte[] packet = new byte[62];
        System.arraycopy(TelegesisConstants.AT_SETDSLK, 0, packet, 0, TelegesisConstants.AT_SETDSLK.length);
        TelegesisUtils.writeAddressAsHexString(ieeeAddress, packet, 11);
        packet[27] = ',';
        TelegesisUtils.writeAddressAsHexString(dslk, packet, 28);
        packet[60] = '\r';
        packet[61] = '\n';
        communicator.sendPacket(packet);
    }

    public ChannelChoiceInfo getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Posts a high packet loss event for this connection unless setConnectionClosed marked it
     * closed. The warning is logged only when the log level is 2 or higher.
     */
    public void notifyHighPacketLoss() {
        if (connectionClosed) {
            return;
        }
        if (log.getLogLevel() >= 2) {
            log.warning("High packet loss is detected!", null);
        }
        zigbeeEventsDispatcher.postHighPacketLossEvent(cc);
    }

    public void manageChannelChanges(int channels) {
        //process channels mask
        setChannelsCount(channels);

        //establish current channel
        establishCurrentChannel();

        // The bit count is set before any energy scan relies on channelsCount, and currentChannel
        // is read before this listener is installed. The listener takes this manager as its lock
        // object and is not removed here, so it stays registered after the call returns.
        final TelegesisResponseListener responseListener
                = new TelegesisResponseListener(this, 4);

        communicator.addPacketListener(responseListener);
    }

    /**
     * The parameter means open, so passing true sets connectionClosed to false.
     */
    public void setConnectionClosed(boolean isOpen) {
        this.connectionClosed = !isOpen;
    }

    /**
     * Builds an 8-byte query: three prefix bytes from ATS, the register id as two hex characters,
     * then '?', CR and LF. writeValueAsHexString returns the offset just past what it wrote.
     */
    private static byte[] getRegisterPayload(int id) {
        byte[] packet = new byte[8];
        int offset = 0;
        packet[offset++] = TelegesisConstants.ATS[0]; //command prefix
        packet[offset++] = TelegesisConstants.ATS[1]; //command prefix
        packet[offset++] = TelegesisConstants.ATS[2]; //command prefix
        offset = TelegesisUtils.writeValueAsHexString(id, 2, packet, offset);
        packet[offset++] = '?';
        packet[offset++] = '\r';
        packet[offset++] = '\n';

        return packet;
    }
}
