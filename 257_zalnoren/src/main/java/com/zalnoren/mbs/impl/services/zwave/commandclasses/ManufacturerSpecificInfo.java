/*
 * Reads and caches a Z-Wave device's manufacturer specific data for one endpoint. It holds the
 * manufacturer, product type and product ids, plus OEM and serial number device-specific reports
 * when the device reports version 2 of the class. fillCache works out which of these are still
 * unset and fetches them through getManufacturerSpecificInfo and getDeviceSpecificInfo; the cached
 * getters and toString only read the fields. store and restore write and read all three reports in
 * one fixed order behind a version tag. Both request methods consult the inherited failure counter
 * fic under their own key and add to it when a send fails, and resetFailCounter clears it.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.PartialResponseIOException;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCManufacturerSpecific.COMMAND_CLASS_MANUFACTURER_SPECIFIC)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Manufacturer Specific")
@PlaceHolder(false)
@LogSource
public class ManufacturerSpecificInfo
              extends TZWaveCommandClass
              implements CCManufacturerSpecific, ClassInfoProvider {

  private static final ManagedLoggerV2 logger =
      new ManagedLoggerV2(ManufacturerSpecificInfo.class);

  /**
   * Used twice: as the tag of the stored data, and as the class version at which device-specific
   * reports are fetched.
   */
  private static final int VERSION = 2;

  /**
   * Keys under which fic counts failed requests, one per request kind.
   */
  private static final String CCMANUFACTURER_SPECIFIC_GET_DEVICE_SPECIFIC =
      "CCManufacturerSpecific::getDeviceSpecificInfo";

  private static final String CCMANUFACTURER_SPECIFIC_GET_MANUFACTURER_SPECIFIC =
      "CCManufacturerSpecific::getManufacturerSpecificInfo";

  private CCManufacturerSpecific.ManufacturerSpecificReport manInfo = null;
  private CCManufacturerSpecific.DeviceSpecificReport devInfoOEM = null;
  private CCManufacturerSpecific.DeviceSpecificReport devInfoSerialN = null;
  /**
   * The serial number is only requested while this is true; fillCache clears it before asking.
   */
  private boolean askForSerial = false;

  public ManufacturerSpecificInfo(ZWaveCtrl ctrl, ZWaveDev dev, int endpoint, boolean isSecure) {
    super(ctrl, dev.zwdev, endpoint, isSecure);
  }

  @Override
  public ManufacturerSpecificReport getCachedManufacturerSpecificInfo() {
    return manInfo;
  }

  /**
   * type 0 returns the OEM report, 1 the serial number report, and anything else null.
   */
  public DeviceSpecificReport getCachedDeviceSpecificInfo(int type) {
    // 0 - OEM id, 1 - serial number
    if (type == 0) {
      return devInfoOEM;
    } else if (type == 1) {
      return devInfoSerialN;
    }

    return null;
  }

  @Override
  public boolean fillCache() throws IOException {
    // result starts true when the manufacturer report is unset or, at version 2, the OEM report
    // is; an unset serial number report alone never triggers a fetch.
    boolean result = manInfo == null;
    // The version is asked on every call, not stored.
    int ver = dev.getVersion(COMMAND_CLASS_MANUFACTURER_SPECIFIC, isSecure);
    if (ver == VERSION) {
      result |= devInfoOEM == null;
    }

    if (result) {

      if (manInfo == null) {
        // An exception here ends the method, so the OEM request is not tried in this call.
        manInfo = getManufacturerSpecificInfo();
        result = true;
      }

      if (ver == VERSION) {
        if (devInfoOEM == null) {
          devInfoOEM = getDeviceSpecificInfo(0);
          result = true;
        }

        if (devInfoSerialN == null && askForSerial) {
          // Cleared before the request, so a request that throws is not repeated by later calls
          // until the flag is set again.
          askForSerial = false;
          devInfoSerialN =
              getDeviceSpecificInfo(1);
          result = true;
        }
      }
    }

    return result;
  }

  @Override
  public void restore(InputStream is) throws IOException {

    if (logger.enabled) {
      logger.trace_debug_new("ManufacturerSpecificInfo.java", 121, 8, "restoring info", new Object[0]);
    }

    // Reads the layout store writes: the tag, then for each of the manufacturer, OEM and serial
    // reports a presence flag and its fields; an absent report leaves its field unchanged.
    if (PDataStream.readInt(is) == VERSION) {
      //manufacturer specific info
      if (PDataStream.readBoolean(is)) {
        manInfo =
            new CCManufacturerSpecific.ManufacturerSpecificReport(
              PDataStream.readInt(is), PDataStream.readInt(is), PDataStream.readInt(is));
        if (logger.enabled) {
          logger.trace_debug_new("ManufacturerSpecificInfo.java", 127, 8, "restored " + manInfo,
              new Object[0]);
        }
      }

      //manufacturer specific OEM info
      if (PDataStream.readBoolean(is)) {
        devInfoOEM =
            new CCManufacturerSpecific.DeviceSpecificReport(
              PDataStream.readInt(is), PDataStream.readInt(is), null);

        int len = PDataStream.readInt(is);
        byte[] id = new byte[len];
        for (int i = 0; i < len; i++) {
          id[i] = PDataStream.readByte(is);
        }

        devInfoOEM.id = id;
      }

      //manufacturer specific serial number info
      if (PDataStream.readBoolean(is)) {
        devInfoSerialN =
          new CCManufacturerSpecific.DeviceSpecificReport(
            PDataStream.readInt(is), PDataStream.readInt(is), null);

        int len = PDataStream.readInt(is);
        byte[] id = new byte[len];
        for (int i = 0; i < len; i++) {
          id[i] = PDataStream.readByte(is);
        }

        devInfoSerialN.id = id;
      }
    } else {
        throw new IOException("Unssuported data version");
    }
  }

  @Override
  public void store(OutputStream os) throws IOException {

    if (logger.enabled) {
      logger.trace_debug_new("ManufacturerSpecificInfo.java", 165, 9, "storing info", new Object[0]);
    }

    //manufacturer specific info
    boolean has = (manInfo != null) ? true : false;
    PDataStream.writeInt(VERSION, os);

    PDataStream.writeBoolean(has, os);
    if (has) {
      PDataStream.writeInt(manInfo.manufacturerId, os);
      PDataStream.writeInt(manInfo.productTypeId, os);
      PDataStream.writeInt(manInfo.productId, os);
    }

    //manufacturer specific OEM info
    has = (devInfoOEM != null) ? true : false;
    PDataStream.writeBoolean(has, os);
    if (has) {
      PDataStream.writeInt(devInfoOEM.type, os);
      PDataStream.writeInt(devInfoOEM.format, os);

      // A null id is written as length 0 with no bytes, so restore rebuilds it as an empty array.
      int len = devInfoOEM.id != null ? devInfoOEM.id.length : 0;
      PDataStream.writeInt(len, os);
      for(int i = 0; i < len; i++ ) {
        PDataStream.writeByte(devInfoOEM.id[i], os);
      }
    }

    //manufacturer specific Serial number info
    has = (devInfoSerialN != null) ? true : false;
    PDataStream.writeBoolean(has, os);
    if (has) {
      PDataStream.writeInt(devInfoSerialN.type, os);
      PDataStream.writeInt(devInfoSerialN.format, os);

      int len = devInfoSerialN.id != null ? devInfoSerialN.id.length : 0;
      PDataStream.writeInt(len, os);
      for (int i = 0; i < len; i++) {
        PDataStream.writeByte(devInfoSerialN.id[i], os);
      }
    }
  }

  @Override
  public StringBuffer toString(StringBuffer sb) {

    if (manInfo != null) {
      sb
        .append("\tManufacturer Specific("
            + instance
            + "):")
        .append("\r\n\t\tManufacturer Id:\t")
        .append(Util.to4HexString(manInfo.manufacturerId))
        .append("\r\n\t\tProduct Type Id:\t")
        .append(Util.to4HexString(manInfo.productTypeId))
        .append("\r\n\t\tProduct Id:     \t")
        .append(Util.to4HexString(manInfo.productId))
        .append("\r\n");
    }

    // The device-specific block is added only when at least one of the two reports is cached, each
    // printed through the report's own toString.
    if (devInfoOEM != null || devInfoSerialN != null) {
      sb.append("\r\n\t\tDevice Specific:");

      if (devInfoOEM != null) {
        sb.append("\r\n\t\tID_OEM:         \t").append(devInfoOEM.toString());
      }

      if (devInfoSerialN != null) {
        sb.append("\r\n\t\tID_SerialNumber:\t").append(devInfoSerialN.toString());
      }
      sb.append("\r\n");
    }

    return sb;
  }

  @Override
  public int getCommandClass() {
    return COMMAND_CLASS_MANUFACTURER_SPECIFIC;
  }

  public final DeviceSpecificReport getDeviceSpecificInfo(int type) throws IOException {
    // fic is consulted before sending and charged a failure when the send throws; the exception is
    // then rethrown unchanged.
    fic.checkFailedCount(CCMANUFACTURER_SPECIFIC_GET_DEVICE_SPECIFIC);

    ZWaveMessage [] resp = new ZWaveMessage[1];

    try {
      // Only the low three bits of type are sent: type 1 and type 9 both send 0x01.
      sendMayBeMultiChannel(COMMAND_CLASS_MANUFACTURER_SPECIFIC, 0x06, new byte [] { (byte)(type & 7) }, resp);
    } catch (IOException nakIo) {
      fic.addFailedCount(CCMANUFACTURER_SPECIFIC_GET_DEVICE_SPECIFIC);
      throw nakIo;
    }

    // A 0x07 report of this class is parsed by DeviceSpecificReport; anything else becomes the
    // thrown exception.
    if (checkExpectedReport(COMMAND_CLASS_MANUFACTURER_SPECIFIC, 0x07, resp[0])) {
      return new CCManufacturerSpecific.DeviceSpecificReport(resp[0].getParameters());
    } else {
      throw handleUnexpectedMessageAndException(resp[0]);
    }
  }

  public final ManufacturerSpecificReport getManufacturerSpecificInfo() throws IOException {

    if (logger.enabled) {
      logger.trace_debug_new("ManufacturerSpecificInfo.java", 288, 6, new Exception(),
          "Invoked from here: ", new Object[0]);
    }

    fic.checkFailedCount(CCMANUFACTURER_SPECIFIC_GET_MANUFACTURER_SPECIFIC);

    int [] result = new int[3];
    ZWaveMessage [] resp = new ZWaveMessage [1];
    // Only NoACKIOException and PartialResponseIOException count as failures here; other
    // IOExceptions pass up without touching fic.
    try {
      sendMayBeMultiChannel(COMMAND_CLASS_MANUFACTURER_SPECIFIC, 0x04, null, resp);
    } catch (NoACKIOException nakIo) {
      fic.addFailedCount(CCMANUFACTURER_SPECIFIC_GET_MANUFACTURER_SPECIFIC);
      throw nakIo;
    } catch (PartialResponseIOException parIo) {
      fic.addFailedCount(CCMANUFACTURER_SPECIFIC_GET_MANUFACTURER_SPECIFIC);
      throw parIo;
    }

    if (checkExpectedReport(COMMAND_CLASS_MANUFACTURER_SPECIFIC, 0x05, resp[0])) {
      byte [] f = resp[0].getParameters();
      // The six parameter bytes hold three big-endian 16-bit ids: bytes 0x01, 0x86 give
      // manufacturer id 0x0186, and masking keeps each byte unsigned.
      result[0] = (0xFF & f[0]) << 8;
      result[0] |= 0xFF & f[1];
      result[1] = (0xFF & f[2]) << 8;
      result[1] |= 0xFF & f[3];
      result[2] = (0xFF & f[4]) << 8;
      result[2] |= 0xFF & f[5];

      return new CCManufacturerSpecific.ManufacturerSpecificReport(
          result[0], result[1], result[2]);
    } else {
      throw handleUnexpectedMessageAndException(resp[0]);
    }
  }

  @Override
  public void resetFailCounter() {
    fic.resetCounters();
  }
}
