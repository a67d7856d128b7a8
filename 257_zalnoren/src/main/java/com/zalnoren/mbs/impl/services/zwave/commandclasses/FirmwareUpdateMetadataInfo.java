/*
 * Talks to a Z-Wave device's firmware update metadata command class. getFirmwareMD sends a get and
 * turns the matching report into a FirmwareMDReport. fillCache keeps that report in mdReport, so
 * toString, getCachedFirmwareMD and store can use it without asking the device again. store and
 * restore write and read the cached report in one shared layout, so restore needs a stream
 * produced by store. The request and fragment methods build raw payloads for the inherited
 * sendMayBeMultiChannel; the fragment sends wait for no reply.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCFirmwareUpdateMD;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCFirmwareUpdateMD.COMMAND_CLASS_FIRMWARE_UPDATE_MD)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Firmware Update MD")
@PlaceHolder(false)
@LogSource
public class FirmwareUpdateMetadataInfo extends TZWaveCommandClass implements CCFirmwareUpdateMD, ClassInfoProvider {

  private static final ManagedLoggerV2 logger =
      new ManagedLoggerV2(FirmwareUpdateMetadataInfo.class);

  /**
   * Cached class version, where -1 means not yet asked; a device answer of -1 leaves the sentinel,
   * so the next getVersion call asks again.
   */
  private int fwUpCcVersion = -1;

  private CCFirmwareUpdateMD.FirmwareMDReport mdReport;

  /**
   * Tag written first by store; restore rejects any stream whose tag differs.
   */
  private static final int DATA_VERSION = 1;

  public FirmwareUpdateMetadataInfo(ZWaveCtrl controller,
                                    ZWaveDev zWaveDev,
                                    int endpoint,
                                    boolean isSecure) {
    super(controller, zWaveDev.zwdev, endpoint, isSecure);
  }

  public int getVersion() {
    // lazily query the device for the supported command class version
    if (fwUpCcVersion == -1) {
      fwUpCcVersion = dev.getVersion(COMMAND_CLASS_FIRMWARE_UPDATE_MD, isSecure);
    }
    return fwUpCcVersion;
  }

  @Override
  public int getCommandClass() {
    return COMMAND_CLASS_FIRMWARE_UPDATE_MD;
  }

  @Override
  public void store(OutputStream os) throws IOException {
    boolean has = (mdReport != null) ? true : false;
    // Layout: tag, presence flag, then manufacturer id, firmware id and checksum only when a
    // report is cached.
    PDataStream.writeInt(DATA_VERSION, os);

    PDataStream.writeBoolean(has, os);
    if (has) {
      PDataStream.writeInt(mdReport.manufacturerId, os);
      PDataStream.writeInt(mdReport.firmwareId, os);
      PDataStream.writeInt(mdReport.checksum, os);
    }
  }

  @Override
  public void restore(InputStream is) throws IOException {
    // A mismatched tag throws before anything else is read; when the flag is false, mdReport keeps
    // whatever it already held.
    if (PDataStream.readInt(is) == DATA_VERSION) {

      boolean has = PDataStream.readBoolean(is);

      if (has) {
        mdReport = new CCFirmwareUpdateMD.FirmwareMDReport(
            PDataStream.readInt(is),
            PDataStream.readInt(is),
            PDataStream.readInt(is));
      }
    } else {
      throw new IOException("Unssuported data version");
    }
  }

  @Override
  public boolean fillCache() throws IOException {
    boolean filled = false;

    // Only asks the device when nothing is cached; a failing request propagates and leaves
    // mdReport null, so the next call retries.
    if (mdReport == null) {
      mdReport = getFirmwareMD();
      filled = true;
    }
    return filled;
  }

  public FirmwareMDReport getCachedFirmwareMD() {
    return mdReport;
  }

  @Override
  public StringBuffer toString(StringBuffer sb) {
    if (null != mdReport) {
      sb
        .append("\tFirmware Update MD("
            + instance + "):")
        .append("\r\n\t\tManufacturer Id:\t")
        .append(Util.to4HexString(mdReport.manufacturerId))
        .append("\r\n\t\tFirmware Id:    \t")
        .append(Util.to4HexString(mdReport.firmwareId))
        .append("\r\n\t\tChecksum:       \t")
        .append(Util.to4HexString(mdReport.checksum))
        .append("\r\n");
    }

    return sb;
  }

  @Override
  public void resetFailCounter() {
    fic.resetCounters();
  }

  /**
   * Sends command 0x01 with no payload and takes the single reply from resp[0]; only a 0x02 report
   * of this class is accepted, anything else becomes the thrown exception.
   */
  public CCFirmwareUpdateMD.FirmwareMDReport getFirmwareMD() throws IOException {
    ZWaveMessage [] resp = new ZWaveMessage [1];
    sendMayBeMultiChannel(COMMAND_CLASS_FIRMWARE_UPDATE_MD, 0x01, null, resp);
    if (checkExpectedReport(COMMAND_CLASS_FIRMWARE_UPDATE_MD, 0x02, resp[0])) {
      return new CCFirmwareUpdateMD.FirmwareMDReport(resp[0].getParameters());
    } else {
      throw handleUnexpectedMessageAndException(resp[0]);
    }
  }

  public int getFirmwareUpdateMDRequest(int man, int firmwareId, int checksum) throws IOException {
    ZWaveMessage [] resp = new ZWaveMessage [1];
    // Each value goes out as two bytes, high first, keeping only its low 16 bits: man 0x1234 gives
    // 0x12, 0x34.
    byte[] payload = new byte[] {
        (byte)(man >> 8), (byte)(man),
        (byte)(firmwareId >> 8), (byte)firmwareId,
        (byte)(checksum >> 8), (byte)checksum
    };

    sendMayBeMultiChannel(COMMAND_CLASS_FIRMWARE_UPDATE_MD, 0x03, payload, resp);
    if (checkExpectedReport(COMMAND_CLASS_FIRMWARE_UPDATE_MD, 0x04, resp[0])) {
      // First reply byte read unsigned, so 0xFF returns 255 rather than -1.
      return 0xFF & resp[0].getParameters()[0];
    } else {
      throw handleUnexpectedMessageAndException(resp[0]);
    }
  }

  public void reportFirmwareUpdateMD(boolean last, int reportNum, byte[] data)
      throws IOException {
    byte [] params = new byte [2 + data.length];
    // The report number takes 15 bits over two bytes, and bit 7 of the first byte flags the last
    // fragment: reportNum 0x0123 with last true gives 0x81, 0x23.
    params[0] = (byte) ((reportNum >> 8) & 0x7F | (last ? 0x80 : 0));
    params[1] = (byte) reportNum;
    System.arraycopy(data, 0, params, 2, data.length);

    sendMayBeMultiChannel(COMMAND_CLASS_FIRMWARE_UPDATE_MD, 0x06, params, null);
  }

  public void reportFirmwareUpdateMD_V2(boolean last, int reportNum, byte[] data)
      throws IOException {
    byte b1 = (byte) (((reportNum >> 8) & 0x7F) | (last ? 0x80 : 0));
    byte b2 = (byte)reportNum;

    // CRC-CCITT (polynomial 0x1021, seed 0x1D0F) runs over the class byte, command 0x06, both
    // header bytes and then the data, in the order they are sent.
    int crc16 = CRC16EncapInfo.crc16ccitt(0x1D0F, 0x1021, (byte)COMMAND_CLASS_FIRMWARE_UPDATE_MD);
    crc16 = CRC16EncapInfo.crc16ccitt(crc16, 0x1021, (byte)0x06);
    crc16 = CRC16EncapInfo.crc16ccitt(crc16, 0x1021, b1);
    crc16 = CRC16EncapInfo.crc16ccitt(crc16, 0x1021, b2);

    for(int j = 0, len = data.length; j < len; ++j) {
      crc16 = CRC16EncapInfo.crc16ccitt(crc16, 0x1021, data[j]);
    }
    // Payload is the header, the data, then the CRC high byte first, four bytes longer than data.
    byte [] params = new byte [4 + data.length];
    params[0] = b1;
    params[1] = b2;

    System.arraycopy(data, 0, params, 2, data.length);
    params[params.length - 2] = (byte)(crc16 >> 8);
    params[params.length - 1] = (byte)crc16;

    sendMayBeMultiChannel(COMMAND_CLASS_FIRMWARE_UPDATE_MD, 0x06, params, null);
  }
}
