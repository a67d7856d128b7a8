/*
 * Reassembles a numbered stream of packets from one device into a single byte buffer, checks it
 * against a CRC32 sent by the device, and decodes it into history entries. Packet 0 carries the
 * packet count and sizes the buffer, packets 1 to count-1 each add 18 payload bytes, and packet
 * number count carries the checksum. addRawPacket fills the shared buffer and received flags,
 * getMissingPackets and isDownloadCompleted report progress from those flags, and process calls
 * validate before walking the buffer record by record. Every public method locks the instance, and
 * clear or a fresh packet 0 resets the state for the next transfer.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.BulkDataHistoryConstants;
import com.zalnoren.mbs.services.btle.utils.BtUtils;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.HistoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * A utility class which provides mechanisms for bulk data draining.
 */
public class BulkHistoryProducer implements BulkDataHistoryConstants {
    /**
     * Passed to the converter with each map of decoded values, so the history value is built as a
     * map whose values are Float.
     */
    private static final List<Class<?>> CLASSES_FLOAT = Collections.unmodifiableList(
            Arrays.asList(Map.class, Float.class));

    private static final List<Class<?>> CLASSES_SHORT = Collections.unmodifiableList(
            Arrays.asList(Map.class, Short.class));

    /**
     * Keeps six bits once the record's first byte has been shifted right by two, so the low two
     * bits of that byte stay free for payload.
     */
    private static final int EVENT_TYPE_MASK = 0b0011_1111;

    private static final int PERIODIC_MEASUREMENT = 0;
    private static final int SHOCK_EVENT = 1;
    private static final int TILT_EVENT = 2;
    private static final int OFFLINE_STATUS = 4;

    /**
     * Stays -1 until packet 0 has been accepted, so no later packet number can pass the range
     * check before then.
     */
    private int totalPackets = -1;
    /**
     * Checksum read from the last packet, kept as a signed int so it can be compared directly with
     * the truncated CRC32 in validate.
     */
    private int crc = 0;
    private byte[] buffer = null;
    /**
     * Indexed by packet number from 0 to totalPackets inclusive, with the last slot standing for
     * the checksum packet.
     */
    private boolean[] received = null;

    private final String deviceAddress;
    /**
     * The same single-entry map of the device address is passed with every history entry this
     * producer writes.
     */
    private Map<String, String> tokens;
    private final FunctionalItemHelper fiHelper;
    private final HistoryAdmin history;

    /**
     * Caches a positive result of isDownloadCompleted; only clear sets it back to false.
     */
    private boolean isDownloadCompleted = false;

    public BulkHistoryProducer(String deviceAddress, HistoryAdmin history, FunctionalItemHelper fiHelper) {
        tokens = Collections.singletonMap("deviceAddress", deviceAddress);
        this.deviceAddress = deviceAddress;
        this.history = history;
        this.fiHelper = fiHelper;
    }

    /**
     * Clear the internal state of this BulkHistoryProducer instance thus the producer
     * could be used for the next device bulk data.
     */
    public synchronized void clear() {
        totalPackets = -1;
        crc = 0;
        buffer = null;
        received = null;
        isDownloadCompleted = false;
    }

    /**
     * Adds a new bulk data packet to this producer.
     *
     * @param rawPacket received from the bulk data bluetooth notification
     * @return false if the specified {@code rawPacket} was discarded
     */
    public synchronized boolean addRawPacket(byte[] rawPacket) {
        if (rawPacket == null || rawPacket.length < 2) {
            TDLItemsProvider.LOG.error("[BulkData: {}] Bulk data packet is too short!", deviceAddress);
            return false;
        }
        // Packet numbers are big-endian, so bytes 0x00 0x03 give packet 3.
        int packetNumber = uint16(rawPacket, 0);
        // check if a new bulk data received from the same device. in such case clear this instance before continue
        if (packetNumber == 0 && buffer != null) {
            clear();
        }

        if (isDownloadCompleted()) {
            TDLItemsProvider.LOG.warn("[BulkData: {}] Can not add new records! Bulk data download had finished.", deviceAddress);
            return false;
        }

        if (packetNumber == 0) {
            if (rawPacket.length < 20) {
                TDLItemsProvider.LOG.error("[BulkData: {}] First packet of bulk data is too short!", deviceAddress);
                return false;
            }
            int packetCount = uint16(rawPacket, 2);
            if (packetCount < 1) {
                TDLItemsProvider.LOG.error("[BulkData: {}] Invalid number of bulk data packets: " + packetCount, deviceAddress);
                return false;
            }
            totalPackets = packetCount;
            // buffer should have a size without header and crc
            buffer = new byte[totalPackets * 18 - 2];
            received = new boolean[totalPackets + 1];
            System.arraycopy(rawPacket, 4, buffer, 0, 16);
        } else {
            if (buffer == null) {
                TDLItemsProvider.LOG.error("[BulkData: {}] First packet of bulk data is missing!", deviceAddress);
                return false;
            }

            if (packetNumber > totalPackets) {
                TDLItemsProvider.LOG.error("[BulkData: {}] Invalid bulk data packet number: " + packetNumber, deviceAddress);
                return false;
            }

            if (packetNumber == totalPackets) {
                if (rawPacket.length < 6) {
                    TDLItemsProvider.LOG.error("[BulkData: {}] Last packet of bulk data is too short!", deviceAddress);
                    return false;
                }
                // The checksum is stored, but nothing is copied into the buffer from this packet.
                crc = sint32(rawPacket, 2);
                if (TDLItemsProvider.LOG.isDebugEnabled()) {
                    TDLItemsProvider.LOG.debug("[BulkData: {}] " + BtUtils.bytesToHexstring(buffer), deviceAddress);
                }
            } else {
                if (rawPacket.length < 20) {
                    TDLItemsProvider.LOG.error("[BulkData: {}] Bulk data packet is too short: " + packetNumber, deviceAddress);
                    return false;
                }
                // Packet n lands at n * 18 - 2, right after the 16 bytes of packet 0; with
                // totalPackets 3, packet 1 fills 16..33 and packet 2 fills 34..51, ending exactly
                // at the buffer length. A repeated packet overwrites the same slice.
                System.arraycopy(rawPacket, 2, buffer, packetNumber * 18 - 2, 18);
            }
        }

        // Setting a flag that is already set is harmless, so duplicate packets are accepted and
        // return true.
        received[packetNumber] = true;

        return true;
    }

    /**
     * Gets the missing packets (if any) for the current bulk data stream.
     *
     * @return empty collection if all packets are received
     */
    public synchronized List<Integer> getMissingPackets() {
        List<Integer> missing = new ArrayList<>();
        if (received == null) {
            // the first packet carries the packet count, so only it can be reported
            missing.add(0);
            return missing;
        }

        // Slot received.length - 1 is the checksum packet, so it is reported as missing like any
        // data packet.
        for (int i = 0; i < received.length; i++) {
            if (!received[i]) {
                missing.add(i);
            }
        }
        return missing;
    }

    /**
     * Check if the bulk data download is completed, i.e. all packets are received from the device bulk data stream.
     *
     * @return true if all packets are received for the bulk data stream
     */
    public synchronized boolean isDownloadCompleted() {
        if (isDownloadCompleted) {
            return true;
        }

        // Checks the checksum slot first, so the full scan only runs once the final packet has
        // been seen.
        if (received == null || !received[received.length - 1]) {
            return false;
        }

        for (boolean b : received) {
            if (!b) {
                isDownloadCompleted = false;
                return false;
            }
        }

        isDownloadCompleted = true;

        return true;
    }

    /**
     * Validates the bulk data download by comparing the calculated crc with the one received from the device.
     *
     * @return true if the calculated checksum matches with the one received from the device
     */
    public synchronized boolean validate() {
        // Only a completed download has every slice of the buffer written and the checksum set.
        if (isDownloadCompleted()) {
            Checksum bulkChecksum = new CRC32();
            bulkChecksum.update(buffer, 0, buffer.length);

            // getValue yields the unsigned 32-bit CRC in a long; the cast keeps those 32 bits in
            // the same signed form that sint32 produced for crc.
            int calcCrc = (int) bulkChecksum.getValue();
            if (crc == calcCrc) {
                // everything is OK
                return true;
            }

            TDLItemsProvider.LOG.error("[BulkData: {}] Received CRC is not matching: "
                    + Integer.toHexString(crc) + " != " + Integer.toHexString(calcCrc), deviceAddress);
            return false;
        }

        TDLItemsProvider.LOG.error("[BulkData: {}] Download is still not completed!", deviceAddress);
        return false;
    }

    /**
     * Process the bulk data buffer and submit the records into the History.
     *
     * @return false if an error was detected during the parsing of the records.
     */
    public synchronized boolean process() {
        // Parsing runs only on a buffer whose CRC matched, so a corrupt or partial transfer writes
        // nothing to history.
        if (!validate()) {
            return false;
        }

        // Trailing zero bytes are treated as padding, and the loop stops once the next record
        // would start at or beyond the last non-zero byte.
        int padding = findPaddingPosition();
        // Parsing starts 4 bytes into the buffer, so the first 4 payload bytes of packet 0 are
        // never read as a record.
        int offset = 4;

        while (offset < padding) {
            // Each record opens with a 4-byte timestamp read with format 20 and multiplied by 1000
            // before it is stored with the entry.
            long timestamp = BtUtils.characteristicGetLongValue(buffer, 20, offset) * 1000L;
            offset += 4;

            // The type sits in bits 2..7 of the first body byte; the mask also removes the sign
            // bits that the shift of a negative byte brings in. For 0x08, 0x08 >> 2 = 2 gives a
            // tilt event.
            int type = (buffer[offset] >> 2) & EVENT_TYPE_MASK;
            switch (type) {
                case PERIODIC_MEASUREMENT: {
                    // Each parser returns the body length it consumed, including the type byte, so
                    // offset moves to the next record's timestamp.
                    offset += parsePeriodicMeasurement(offset, timestamp);
                    break;
                }
                case SHOCK_EVENT: {
                    offset += parseShockEvent(offset, timestamp);
                    break;
                }
                case TILT_EVENT: {
                    offset += parseTiltEvent(offset, timestamp);
                    break;
                }
                case OFFLINE_STATUS: {
                    offset += parseOfflineStatus(offset, timestamp);
                    break;
                }
                default: {
                    TDLItemsProvider.LOG.error("[BulkData: {}] Unable to proceed with bulk data parsing. Unsupported type: " + type,
                            deviceAddress);
                    // Entries already added for earlier records stay in history when parsing stops
                    // here.
                    return false;
                }
            }
        }

        TDLItemsProvider.LOG.info("[BulkData: {}] Parsing bulk data has finished.", deviceAddress);

        return true;
    }

    // position right after the last non-zero byte of the buffer
    private int findPaddingPosition() {
        // The condition reads the byte before testing padding > 0, so an all-zero buffer stops at
        // index 0 and returns 1; if the last byte is non-zero the result is buffer.length.
        int padding = buffer.length;
        while (buffer[--padding] == 0x00 && padding > 0) ;
        return padding + 1;
    }


    /**
     * A HistoryException is only logged, so one failed entry does not stop process, which still
     * returns true.
     */
    private void addHistoryEntry(String namespace, long timestamp, Map data, List<Class<?>> classes) {
        FunctionalItemObject value = fiHelper.getConverter().toFunctionalItemObject(
                data, TypeMetadata.Type.NUMERIC, classes);
        try {
            history.addEntry(value, timestamp, namespace, tokens);
        } catch (HistoryException e) {
            TDLItemsProvider.LOG.error("[BulkData: {}] Unable to add history entry!", e, deviceAddress);
        }
    }

    private int parsePeriodicMeasurement(int offset, long timestamp) {
        Map<String, Float> data = new HashMap<>();

        // The low two bits of this byte are data, while its upper six hold the type already read
        // by process.
        int tmp = BtUtils.characteristicGetIntValue(buffer, 17, offset);
        float value = (0b0000_0011 & tmp); //integral part of the value

        tmp = BtUtils.characteristicGetIntValue(buffer, 17, offset + 1);
        // fractional part of the value
        value += ((tmp & 0b1111_0000) >> 4) / 16f;
        data.put("batteryVoltage", value);

        // Ten bits, the low nibble of byte 1 then the top six bits of byte 2, offset by 100:
        // nibble 0x5 and byte 0xA4 give (5 << 6 | 41) + 100 = 461.
        value = ((tmp & 0b0000_1111) << 6 | (BtUtils.characteristicGetIntValue(buffer, 17, offset + 2) & 0b1111_1100) >> 2) + 100;
        data.put("pressure", value);

        // Eight bits split over bytes 2 and 3, halved, so a raw 91 becomes 45.5.
        value = (BtUtils.characteristicGetIntValue(buffer, 17, offset + 2) & 0b0000_0011) << 6 | ((BtUtils.characteristicGetIntValue(buffer, 17, offset + 3) & 0b1111_1100) >> 2);
        value /= 2;
        data.put("humidity", value);

        // A 7-bit whole part from bytes 3 and 4 plus eighths from the low three bits of byte 4,
        // minus 40: whole part 65 with fraction bits 2 gives 65 + 0.25 - 40 = 25.25.
        value = (BtUtils.characteristicGetIntValue(buffer, 17, offset + 3) & 0b0000_0011) << 5 | ((BtUtils.characteristicGetIntValue(buffer, 17, offset + 4) & 0b1111_1000) >> 3);
        value += 0.125f * (BtUtils.characteristicGetIntValue(buffer, 17, offset + 4) & 0b0000_0111);
        value -= 40;
        data.put("temperature", value);
        addHistoryEntry("mbs/bluetooth/le/tdl/measurement", timestamp, data, CLASSES_FLOAT);
        return 5;
    }

    private int parseShockEvent(int offset, long timestamp) {
        Map<String, Float> data = new HashMap<>();

        // Bytes 1 and 2 form a little-endian 16-bit value, low byte first, which is multiplied by
        // 8 and divided by 125: bytes 0x10 0x00 give 128 / 125 = 1.024.
        float value = ((BtUtils.characteristicGetIntValue(buffer, 17, offset + 1) |
                BtUtils.characteristicGetIntValue(buffer, 17, offset + 2) << 8) << 3) / 125f;
        data.put("energy", value);

        value = (BtUtils.characteristicGetIntValue(buffer, 17, offset + 3) << 3) / 125f;
        data.put("maxAcceleration", value);

        value = BtUtils.characteristicGetIntValue(buffer, 17, offset + 4);
        data.put("samples", value);

        value = BtUtils.characteristicGetIntValue(buffer, 17, offset + 5);
        data.put("time", value);

        addHistoryEntry("mbs/bluetooth/le/tdl/shock", timestamp, data, CLASSES_FLOAT);
        return 6;
    }

    private int parseTiltEvent(int offset, long timestamp) {
        Map<String, Float> data = new HashMap<>();

        // The six axis bytes are read with format 33, unlike the last two, and each is divided by
        // 250.
        float value = BtUtils.characteristicGetIntValue(buffer, 33, offset + 1);
        value /= 250f;
        data.put("xReference", value);

        value = BtUtils.characteristicGetIntValue(buffer, 33, offset + 2);
        value /= 250f;
        data.put("yReference", value);

        value = BtUtils.characteristicGetIntValue(buffer, 33, offset + 3);
        value /= 250f;
        data.put("zReference", value);

        value = BtUtils.characteristicGetIntValue(buffer, 33, offset + 4);
        value /= 250f;
        data.put("xAfter", value);

        value = BtUtils.characteristicGetIntValue(buffer, 33, offset + 5);
        value /= 250f;
        data.put("yAfter", value);

        value = BtUtils.characteristicGetIntValue(buffer, 33, offset + 6);
        value /= 250f;
        data.put("zAfter", value);

        value = BtUtils.characteristicGetIntValue(buffer, 17, offset + 7);
        data.put("angle", value);

        value = BtUtils.characteristicGetIntValue(buffer, 17, offset + 8);
        data.put("qualityOfEstimation", value);

        addHistoryEntry("mbs/bluetooth/le/tdl/tilt", timestamp, data, CLASSES_FLOAT);
        return 9;
    }

    /**
     * Bytes 1 to 3 hold the payload and byte 4 the event id, which decides both the field layout
     * and the namespace.
     */
    private int parseOfflineStatus(int offset, long timestamp) {
        Map<String, Short> data = new HashMap<>();

        int bit00to07 = BtUtils.characteristicGetIntValue(buffer, 17, offset + 1);
        int bit08to15 = BtUtils.characteristicGetIntValue(buffer, 17, offset + 2);
        int bit16to23 = BtUtils.characteristicGetIntValue(buffer, 17, offset + 3);
        int eventId = BtUtils.characteristicGetIntValue(buffer, 17, offset + 4);

        switch (eventId) {
            case 156: {
                data.put("moduleId", (short) bit16to23);
                data.put("severity", (short) ((bit08to15 & 0b1111_0000) >> 4));
                // Severity is the high nibble of byte 2 and the status code takes the other 12
                // bits: byte 2 = 0x3A and byte 1 = 0x05 give severity 3 and status 0xA05 = 2565.
                data.put("statusCode", (short) (((bit08to15 & 0b0000_1111) << 8) | (bit00to07 & 0b1111_1111)));
                addHistoryEntry("mbs/bluetooth/le/tdl/offline-status/v1", timestamp, data, CLASSES_SHORT);
                break;
            }
            case 159: {
                data.put("moduleId", (short) bit16to23);
                data.put("severity", (short) ((bit08to15 & 0b1111_0000) >> 4));
                data.put("statusCode", (short) (((bit08to15 & 0b0000_1111) << 8) | (bit00to07 & 0b1111_1111)));
                addHistoryEntry("mbs/bluetooth/le/tdl/offline-status/v2", timestamp, data, CLASSES_SHORT);
                break;
            }
            // The three payload bytes are stored unchanged as major, minor and patch.
            case 255: {
                data.put("major", (short) bit16to23);
                data.put("minor", (short) bit08to15);
                data.put("patch", (short) bit00to07);
                addHistoryEntry("mbs/bluetooth/le/tdl/offline-status/firmware-version", timestamp, data, CLASSES_SHORT);
                break;
            }
            default: {
                // unsupported / unknown or invalid eventID!
            }
        }

        // Five bytes are consumed even for an unknown event id, so parsing moves on to the next
        // record with no entry written.
        return 5;
    }

    private static int uint16(byte[] buf, int offset) {
        // Big-endian: bytes 0x12 0x34 give 0x1234 = 4660.
        return (buf[offset + 1] & 0xff) + ((buf[offset] & 0xff) << 8);
    }

    private static int sint32(byte[] buf, int offset) {
        // Big-endian, with the top byte left unmasked so its sign carries into the result: bytes
        // 0xFF 0xFF 0xFF 0xFE give -2.
        return (buf[offset + 3] & 0xff) + ((buf[offset + 2] & 0xff) << 8)
                + ((buf[offset + 1] & 0xff) << 16) + (buf[offset] << 24);
    }
}
