/*
 * Reassembles a numbered series of bulk-data packets into one byte buffer, checks it and turns it
 * into history entries. addRawPacket takes packet 0 to size the buffer from its total-packet
 * count, copies 16 payload bytes from each data packet into place, and treats packet
 * totalPackets-1 as the end. isDownloadCompleted decides from the per-packet flags whether every
 * packet has arrived. process calls validate, which checks the start marker, end marker and CRC32,
 * and then parses a 17-byte header and the sensor records into history. A timer notification of
 * 5000 ms is registered on packet 0 and on each data packet and removed on the last packet; when
 * it fires, it asks the transfer to refresh its status.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.BulkDataHistoryConstants;
import com.zalnoren.mbs.services.btle.utils.BtUtils;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/** Responsible for processing packets received during log streaming. */
public class BulkHistoryProducer implements BulkDataHistoryConstants, TimerListener {

  /**
   * Converter class lists; addHistoryEntry compares against CLASSES_STRING by identity, so these
   * exact instances must be passed.
   */
  private static final List<Class<?>> CLASSES_FLOAT =
      Collections.unmodifiableList(Arrays.asList(Map.class, Float.class));
  private static final List<Class<?>> CLASSES_SHORT =
      Collections.unmodifiableList(Arrays.asList(Map.class, Short.class));
  private static final List<Class<?>> CLASSES_STRING =
      Collections.unmodifiableList(Arrays.asList(Map.class, String.class));

  /**
   * The sensor type is the low nibble of a record's first byte and is compared as a whole, so a
   * nibble with more than one bit set, for example 3, is rejected as unsupported.
   */
  private static final int SENSOR_TYPE_MASK = 0xF;
  private static final int ACCELEROMETER = 1;
  private static final int MAGNETOMETER = 2;
  private static final int LIGHT_SENSOR = 4;
  private static final int TEMP_SENSOR = 8;

  /**
   * Both markers are compared with sint32 results, so they are read little-endian from the buffer;
   * END_MARKER is a negative int, which matches because both sides are int.
   */
  private static final int START_MARKER = 0x55555555;
  private static final int END_MARKER = 0xAAAAAAAA;

  /**
   * Widens a signed 32-bit read to its unsigned value in a long.
   */
  private static final long UINT32_MASK = 0xFFFFFFFFL;

  /**
   * -1 means no first packet has been accepted since the last clear.
   */
  private int totalPackets = -1;
  private int crc = 0;
  /**
   * Offset of the CRC field found by validateEndMarker; it is both the length covered by the
   * checksum and the limit of record parsing.
   */
  private int end = 0;
  private byte[] buffer = null;
  /**
   * One flag per packet number, allocated from packet 0's total count; null until then.
   */
  private boolean[] received = null;

  private final String deviceAddress;
  private final Map<String, String> tokens;
  private final FunctionalItemHelper fiHelper;
  private final HistoryAdmin history;
  private final BulkDataTransferImpl bulkDataTransfer;
  private final Timer timer;

  /**
   * Latched by isDownloadCompleted, so later calls skip the scan.
   */
  private boolean isDownloadCompleted = false;

  public BulkHistoryProducer(BulkDataTransferImpl bulkDataTransfer, String deviceAddress,
      HistoryAdmin history, FunctionalItemHelper fiHelper, Timer timer) {
    // The same token map is attached to every history entry this producer writes.
    tokens = Collections.singletonMap("deviceAddress", deviceAddress);
    this.deviceAddress = deviceAddress;
    this.history = history;
    this.fiHelper = fiHelper;
    this.bulkDataTransfer = bulkDataTransfer;
    this.timer = timer;
  }

  /**
   * Returns to the state before any packet; addRawPacket also calls this when a new packet 0
   * arrives while a buffer exists.
   */
  public synchronized void clear() {
    totalPackets = -1;
    crc = 0;
    end = 0;
    buffer = null;
    received = null;
    isDownloadCompleted = false;
  }

  /**
   * Stores a raw bulk data packet.
   *
   * @param rawPacket - packet including its 4-byte packet number header.
   */
  public synchronized boolean addRawPacket(byte[] rawPacket) {
    if(rawPacket == null || rawPacket.length < 4) {
      ScdItemsProvider.LOG.error("[BulkData: {}] Bulk data packet is too short!", deviceAddress);
      return false;
    }
    // The first four bytes hold the packet number, little-endian.
    int packetNumber = sint32(rawPacket, 0);
    // Until packet 0 has allocated received, the upper bound is not checked, so any non-negative
    // number passes here.
    if(packetNumber < 0 || (packetNumber != 0 && received != null && packetNumber >= received.length)) {
      ScdItemsProvider.LOG.error("[BulkData: {}] Invalid bulk data packet number: {}", deviceAddress, packetNumber);
      return false;
    }
    // A fresh packet 0 restarts the download and discards the earlier buffer and flags.
    if(packetNumber == 0 && buffer != null) {
      clear();
    }
    // This can also complete the download as a side effect, after which only clear or a new packet
    // 0 accepts packets again.
    if(isDownloadCompleted()) {
      ScdItemsProvider.LOG.warn("[BulkData: {}] Can not add new records! Bulk data download had finished.", deviceAddress);
      return false;
    }
    // Before packet 0 arrives, received is null and the flag is not recorded; packet 0 sets its
    // own flag after allocation.
    if(received != null) {
      received[packetNumber] = true;
    }
    if (packetNumber == 0) { // first packet
      bulkDataTransfer.bulkDataStatusChanged((byte) 1);
      // The status and timer are set before the length check, so they stay in place even when the
      // packet is rejected below.
      this.timer.addNotifyListener(this, 5, 0, 5000L, 0);
      if(rawPacket.length < 8) {
        ScdItemsProvider.LOG.error("[BulkData: {}] First packet of bulk data is too short!", deviceAddress);
        return false;
      }
      totalPackets = sint32(rawPacket, 4);
      // First and last packets carry no buffer data, so only totalPackets-2 packets of 16 bytes
      // each are stored; for example 10 packets give 128 bytes. A count of 0 or 1 gives a negative
      // size, and a negative int becomes a huge unsigned value that fails the next check.
      long size = ((totalPackets & UINT32_MASK)-2)*16;
      if(size < 0) {
        ScdItemsProvider.LOG.error("[BulkData: {}] Invalid total packet count: {}", deviceAddress, totalPackets);
        return false;
      }
      if(size > Integer.MAX_VALUE) {
        ScdItemsProvider.LOG.error("[BulkData: {}] Could not allocate byte array of size: {}", deviceAddress, size);
        return false;
      }
      buffer = new byte[(int)size];
      // Indexing by packet number works because packet numbers run from 0 to totalPackets-1.
      received = new boolean[totalPackets];
      received[0] = true;
    } else if (packetNumber == totalPackets-1) { // last packet
      this.timer.removeListener(this, 0);
      if (buffer != null && ScdItemsProvider.LOG.isDebugEnabled()) {
        ScdItemsProvider.LOG.debug("[BulkData: {}] " + BtUtils.bytesToHexstring(buffer), deviceAddress);
      }
      bulkDataTransfer.bulkDataStatusChanged((byte) 2);
    } else if (buffer != null) { // data packets
      this.timer.addNotifyListener(this, 5, 0, 5000L, 0);
      // 4 header bytes plus 16 payload bytes.
      if(rawPacket.length < 20) {
        ScdItemsProvider.LOG.error("[BulkData: {}] Bulk data packet {} is too short!", deviceAddress, packetNumber);
        return false;
      }
      // Packet 1 lands at offset 0 and packet n at (n-1)*16, so packets may arrive in any order.
      System.arraycopy(rawPacket, 4, buffer, (packetNumber - 1) * 16, 16);
    } else if(totalPackets != -1) { // incomplete packets
        ScdItemsProvider.LOG.error("[BulkData: {}] First packet of bulk data is missing!", deviceAddress);
        return false;
    }
    return true;
  }

  /**
   * Check if all LoggingPackets are downloaded.
   */
  public synchronized boolean isDownloadCompleted() {
    if(isDownloadCompleted) {
      return true;
    }
    // The last flag is checked first, so the full scan only runs once the final packet has
    // arrived.
    if(received == null || !received[received.length-1]) {
      return false;
    }
    // Builds one warning such as "Missing packets: 3, 5" that lists every gap.
    StringBuilder sb = null;
    for(int i=0; i<received.length; i++) {
      if(!received[i]) {
        if(sb == null) {
          sb = new StringBuilder();
          sb.append("Missing packets: ");
        } else {
          sb.append(", ");
        }
        sb.append(i);
      }
    }
    if(sb != null) {
      ScdItemsProvider.LOG.warn("[BulkData: {}] " + sb.toString(), deviceAddress);
      return false;
    }
    isDownloadCompleted = true;
    return true;
  }

  /**
   * Checks if the markers for the beginning and end of the bulk transfer are present and correct.
   * Verifies the integrity of payload data as well.
   */
  public synchronized boolean validate() {
    if(isDownloadCompleted()) {
      // No data packets between first and last packet => empty buffer
      if(buffer.length == 0)
        return false;

      // The start marker occupies the first four buffer bytes.
      int startMarker = sint32(buffer, 0);
      if(START_MARKER != startMarker) {
        ScdItemsProvider.LOG.error("[BulkData: {}] Unexpected start marker: {}",
                deviceAddress, startMarker);
        return false;
      }
      if(!validateEndMarker()) {
        return false;
      }
      // The CRC sits in the four bytes just before the end marker, little-endian.
      crc = sint32(buffer, end);
      Checksum bulkChecksum = new CRC32();
      bulkChecksum.update(buffer, 0, end);
      // The cast keeps the low 32 bits of the unsigned CRC32 value so it compares with the signed
      // value read from the buffer.
      int calcCrc = (int) bulkChecksum.getValue();
      if(crc != calcCrc) {
        ScdItemsProvider.LOG.error("[BulkData: {}] Received CRC is not matching: " + Integer.toHexString(crc)
                + " != " + Integer.toHexString(calcCrc), deviceAddress);
        return false;
      }
    } else {
      ScdItemsProvider.LOG.error("[BulkData: {}] Download is still not completed!", deviceAddress);
      return false;
    }
    return true;
  }

  /**
   * Searches the end marker from the end of the bulk data and updates the end marker position.
   */
  private boolean validateEndMarker() {
    // Search only within the last two packets of data
    int bound = buffer.length - 32;
    // A minimum bound of 2 keeps i at 3 or more, so reading four bytes from i-3 stays inside the
    // buffer.
    if(bound < 2) {
      bound = 2;
    }
    for(int i=buffer.length-1; i>bound; --i) {
      // The first 0xAA byte met from the end is taken as the marker's last byte; if the four bytes
      // ending there are not the marker, the search stops rather than looking further back.
      if ((buffer[i] & 0xFF) == 0xAA) {
        int endMarker = sint32(buffer, i-3);
        if(END_MARKER == endMarker) {
          // Marker bytes are i-3..i and the CRC is i-7..i-4; for example, a marker ending at index
          // 100 gives end = 93.
          end = i-7;
          return true;
        } else {
          ScdItemsProvider.LOG.error("[BulkData: {}] Unexpected end marker: {}",
                  deviceAddress, endMarker);
          return false;
        }
      }
    }
    // Logs the searched tail of the buffer to help diagnose the missing marker.
    byte[] snip = new byte[buffer.length-bound];
    System.arraycopy(buffer, bound, snip, 0, snip.length);
    ScdItemsProvider.LOG.error("[BulkData: {}] Could not find end marker: {}",
        deviceAddress, BtUtils.bytesToHexstring(snip));
    return false;
  }

  private static String accelerometerOdrToString(int odr) {
    if(0 <= odr && odr <= 4) {
      // Codes 0 to 4 map to 400 times a power of two, for example 0 gives "400hz" and 4 gives
      // "6400hz"; any other code is printed as is.
      return (400*(int)Math.pow(2,odr)) + "hz";
    } else {
      return "" + odr;
    }
  }

  /**
   * Only codes 0 and 16 have names; any other code is printed as is.
   */
  private static String lightOdrToString(int odr) {
    switch (odr) {
      case 0: return "100ms";
      case 16: return "800ms";
      default: return "" + odr;
    }
  }

  /**
   * Parse the buffer and put history entries in the history database.
   */
  public synchronized boolean process() {
    if(!validate()) {
      return false;
    }

    Map<String, String> data = new HashMap<>();
    // Unix timestamp (format 20 = uint32)
    long timestamp = UINT32_MASK & BtUtils.characteristicGetIntValue(buffer, 20, 5);
    // Header layout: bytes 0-3 start marker, 4 container version, 5-8 timestamp in seconds, 9-12
    // start delay, 13-16 rate settings.
    long startDelay = UINT32_MASK & BtUtils.characteristicGetIntValue(buffer, 20, 9);
    int accelerometerODR = buffer[13] & 0xFF;
    data.put("containerVersion", "" + (buffer[4] & 0xFF));
    data.put("unixTimestamp", "" + timestamp);
    data.put("startDelay", "" + startDelay);
    data.put("accelerometerODR", accelerometerOdrToString(accelerometerODR));
    data.put("magnetometerODR", ((buffer[14] & 0xFF)) + "ms");
    data.put("lightODR", lightOdrToString(buffer[15] & 0xFF));
    data.put("temperatureRefreshRate", (buffer[16]&0xFF) + "s");
    // The header entry uses the timestamp in milliseconds.
    addHistoryEntry("mbs/bluetooth/le/scd/headerInfo", timestamp*1000, data, CLASSES_STRING);
    // Records are timed from this base, the start time in ms plus the start delay.
    timestamp = timestamp*1000 + startDelay;

    // The sensor measurements are located after the 17-byte header
    // The value of the offset decides the position of sensors in the buffer
    int offset = 17;
    // Each parser returns its record length, which moves the offset to the next record's type
    // byte.
    while(offset < end) {
      int type = buffer[offset] & SENSOR_TYPE_MASK;
      switch (type) {
        case ACCELEROMETER:
          offset += parseAccelerometer(offset, timestamp, accelerometerODR);
          break;
        case MAGNETOMETER:
          offset += parseMagnetometer(offset, timestamp);
          break;
        case LIGHT_SENSOR:
          offset += parseLight(offset, timestamp);
          break;
        case TEMP_SENSOR:
          offset += parseTemperature(offset, timestamp);
          break;
        // Parsing stops at an unknown type, and entries already added for earlier records stay in
        // history.
        default:
          ScdItemsProvider.LOG.error("[BulkData: {}] Unable to proceed with bulk data parsing. Unsupported type: " + type,
                  deviceAddress);
          return false;
      }
    }
    ScdItemsProvider.LOG.info("[BulkData: {}] Parsing bulk data has finished.", deviceAddress);
    return true;
  }

  /**
   * Add history entry.
   */
  private void addHistoryEntry(String namespace, long timestamp, Map data, List<Class<?>> classes) {
    // String maps are stored as GENERIC and all others as NUMERIC.
    TypeMetadata.Type type = (classes == CLASSES_STRING) ? TypeMetadata.Type.GENERIC : TypeMetadata.Type.NUMERIC;
    FunctionalItemObject value = fiHelper.getConverter().toFunctionalItemObject(data, type, classes);
    try {
      history.addEntry(value, timestamp, namespace, tokens);
    } catch (HistoryException e) {
      // The failure is only logged, so parsing goes on and process can still return true.
      ScdItemsProvider.LOG.error("[BulkData: {}] Unable to add history entry!", e, deviceAddress);
    }
  }

  /**
   * Parse temperature log entries.
   */
  private int parseTemperature(int offset, long timestamp) {
    Map<String, Float> data = new HashMap<>();
    // The 32-bit word at the record start is shifted right by four bits, dropping the low bits;
    // process reads the type from the low nibble of this record's first byte.
    long ms = (UINT32_MASK & BtUtils.characteristicGetLongValue(buffer,
        20, offset))>>4;

    int rawTemp = BtUtils.characteristicGetIntValue(buffer,
        18, offset+4);
    // For example a raw value of 3200 gives 24.96.
    float temperature = rawTemp*0.0078F;

    data.put("temperature", temperature);
    addHistoryEntry("mbs/bluetooth/le/scd/measurement", timestamp + ms, data, CLASSES_FLOAT);

    // 4 bytes of time plus a 2-byte value.
    return 6;
  }

  /**
   * Parse magnetometer log entries.
   */
  private int parseMagnetometer(int offset, long timestamp) {
    Map<String, Short> data = new HashMap<>();
    long ms = (UINT32_MASK & BtUtils.characteristicGetLongValue(buffer,
        20, offset))>>4;

    short value = (short)BtUtils.characteristicGetIntValue(buffer,
        34, offset+4);
    // Integer division truncates toward zero, so -50 becomes -3.
    data.put("xAxis", (short)(value/16));
    value = (short)BtUtils.characteristicGetIntValue(buffer,
        34, offset+6);
    data.put("yAxis", (short)(value/16));
    value = (short)BtUtils.characteristicGetIntValue(buffer,
        34, offset+8);
    data.put("zAxis", (short)(value/16));

    addHistoryEntry("mbs/bluetooth/le/scd/measurement/magneticFieldStrength", timestamp + ms, data, CLASSES_SHORT);

    // 4 bytes of time plus three 2-byte axis values.
    return 10;
  }

  /**
   * Parse accelerometer log entries.
   */
  private int parseAccelerometer(int offset, long timestamp, int accelerometerODR) {
    // Bits 28-31 are cleared before the shift because the 16-bit length field read at offset+3
    // overlaps them, leaving a 24-bit ms offset.
    long ms = ((UINT32_MASK & BtUtils.characteristicGetLongValue(buffer,
        20, offset))&0xFFFFFF0L)>>4;
    timestamp += ms;
    // Spacing between samples in ms; code 0 gives 2.5, so samples 0, 1 and 2 fall at +0, +2 and
    // +5.
    double rate = 10d/(4*(Math.pow(2,accelerometerODR)));
    int dataLength = BtUtils.characteristicGetIntValue(buffer,
        18, offset+3)>>4;
    // dataLength counts 2-byte values; samples beyond a whole triplet are skipped but still
    // counted in the returned length.
    int triplets = dataLength/3;
    // A 5-byte header is followed by x/y/z samples of 2 bytes each
    for(int i=0; i<triplets; i++) {
      Map<String, Short> data = new HashMap<>();
      short x = (short)BtUtils.characteristicGetIntValue(buffer,
          34, offset+5+(i*6));
      data.put("xAxis", x);
      short y = (short)BtUtils.characteristicGetIntValue(buffer,
          34, offset+7+(i*6));
      data.put("yAxis", y);
      short z = (short)BtUtils.characteristicGetIntValue(buffer,
          34, offset+9+(i*6));
      data.put("zAxis", z);
      addHistoryEntry("mbs/bluetooth/le/scd/measurement/acceleration", timestamp+(int)(i*rate), data, CLASSES_SHORT);
    }

    // For example dataLength 6 gives 2 triplets and a 17-byte record.
    return 5+dataLength*2;
  }

  /**
   * Parse light log entries.
   */
  private int parseLight(int offset, long timestamp) {
    Map<String, Float> data = new HashMap<>();
    long ms = (UINT32_MASK & BtUtils.characteristicGetLongValue(buffer,
        20, offset))>>4;

    int rawLight = BtUtils.characteristicGetIntValue(buffer,
        18, offset+4);
    // The high byte is the exponent and the low byte the mantissa; for example 868 gives exponent
    // 3 and mantissa 100, so 100*0.045*8 = 36.0.
    int exponent = rawLight/256;
    int mantissa = rawLight%256;
    double light = mantissa*0.045*Math.pow(2,exponent);

    // Rounds to two decimal places.
    data.put("light", Math.round(light*100)/100f);
    addHistoryEntry("mbs/bluetooth/le/scd/measurement", timestamp + ms, data, CLASSES_FLOAT);

    return 6;
  }

  /**
   * Little-endian; the top byte is not masked, so its sign extends, and bytes 01 00 00 80 give a
   * negative int.
   */
  private static int sint32(byte[] buf, int offset) {
    return (buf[offset+3]<<24)+((buf[offset+2]&0xFF)<<16)+((buf[offset+1]&0xFF)<<8)
        +(buf[offset]&0xFF);
  }

  /**
   * Runs when the 5000 ms notification set by addRawPacket fires; it is not synchronized and only
   * asks the transfer to refresh its status.
   */
  @Override
  public void timer(int event) {
      bulkDataTransfer.refreshStatus();
  }
}
