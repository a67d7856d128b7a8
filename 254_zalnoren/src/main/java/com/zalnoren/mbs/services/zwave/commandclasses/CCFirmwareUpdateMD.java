package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Firmware Update MD Command Class.
 * 
 * 
 */
@ProviderType
public interface CCFirmwareUpdateMD extends ZWaveCommandClass {
  /** Command class id */
  public final static int COMMAND_CLASS_FIRMWARE_UPDATE_MD = 0x7A;

  /** Class constants */
  public final static int FIRMWARE_MD_GET = 1,
  FIRMWARE_MD_REPORT = 2,
  FIRMWARE_UPDATE_MD_REQUEST_GET = 3,
  FIRMWARE_UPDATE_MD_REQUEST_REPORT = 4,
  FIRMWARE_UPDATE_MD_GET = 5,
  FIRMWARE_UPDATE_MD_REPORT = 6,
  FIRMWARE_UPDATE_MD_STATUS_REPORT = 7,
  /**Bit mask */
  FIRMWARE_UPDATE_MD_GET_PROPERTIES1_REPORT_NUMBER_1_MASK = 0x7F,
  /**Bit mask */
  FIRMWARE_UPDATE_MD_GET_PROPERTIES1_ZERO_BIT_MASK = 0x80,
  /**Bit mask */
  FIRMWARE_UPDATE_MD_REPORT_PROPERTIES1_REPORT_NUMBER_1_MASK = 0x7F,
  /**Bit mask */
  FIRMWARE_UPDATE_MD_REPORT_PROPERTIES1_LAST_BIT_MASK = 0x80,
/**
 * Value
 */
  FIRMWARE_UPDATE_MD_REQUEST_REPORT_INVALID_COMBINATION = 0x00,

/**
 * Value
 */
  FIRMWARE_UPDATE_MD_REQUEST_REPORT_REQUIRES_AUTHENTICATION = 0x01,

/**
 * Value
 */
  FIRMWARE_UPDATE_MD_REQUEST_REPORT_VALID_COMBINATION = 0xFF,

/**
 * Value
 */
  FIRMWARE_UPDATE_MD_STATUS_REPORT_UNABLE_TO_RECEIVE_WITHOUT_CHECKSUM_ERROR = 0x00,

/**
 * Value
 */
  FIRMWARE_UPDATE_MD_STATUS_REPORT_UNABLE_TO_RECEIVE = 0x01,

/**
 * Value
 */
  FIRMWARE_UPDATE_MD_STATUS_REPORT_SUCCESSFULLY = 0xFF;

  /**
   * Send Firmware MD Get command
   * @return <code>FirmwareMDReport</code>.
   * @exception java.io.IOException
   */
  public FirmwareMDReport getFirmwareMD() throws IOException;

  /**
   * Send Firmware Update MD Request Get command.
   * @param manufacturerId Manufacturer ID
   * @param firmwareId    Firmware ID
   * @param checksum      Checksum
   * @return <code>int</code>.
   * @exception java.io.IOException
   */
  public int getFirmwareUpdateMDRequest(int manufacturerId,
                                        int firmwareId,int checksum) throws IOException;

  /**
   * Send Firmware Update MD Report command.
   * @param last <code>true</code> mean this is the last <code>report</code>.
   * @param reportNumber    report number
   * @param data    firmware data
   * @exception java.io.IOException
   */
  public void reportFirmwareUpdateMD(boolean last, int reportNumber,
                                     byte [] data) throws IOException;

  /**
   * Send Firmware Update MD Report command, version 2.
   * @param last <code>true</code> mean this is the last <code>report</code>.
   * @param reportNumber    report number
   * @param data    firmware data
   * @exception java.io.IOException
   */
  public void reportFirmwareUpdateMD_V2(boolean last, int reportNumber,
                                     byte [] data) throws IOException;

  /**
   * Get last Firmware MD Report data
   * @return <code>Firmware MD Report</code>.
   */
  public FirmwareMDReport getCachedFirmwareMD();

  /**
   * Firmware MD Report.
   */
public static class FirmwareMDReport {
    public int manufacturerId;
    public int firmwareId;
    public int checksum;
    /**
     * Needs at least 6 bytes: manufacturer, firmware and checksum, two bytes each, high byte
     * first. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public FirmwareMDReport(byte[] params) {
        // Big-endian 16-bit value. The 0xFF00 mask drops the sign bits that a negative byte brings
        // in after the shift. For example, params[0]=0x01 and params[1]=0x86 give 0x0186 = 390.
        this.manufacturerId =((params[0] << 8) & 0xFF00) | (params[1] & 0x00FF);
        this.firmwareId =((params[2] << 8) & 0xFF00) | (params[3] & 0x00FF);
        this.checksum =((params[4] << 8) & 0xFF00) | (params[5] & 0x00FF);
    }
    /**
     * Stores the values as given, without checking that they fit in 16 bits.
     */
    public FirmwareMDReport(int manufacturerId, int firmwareId,int checksum) {
        this.manufacturerId = manufacturerId;
        this.firmwareId = firmwareId;
        this.checksum = checksum;
    }
  }
}
