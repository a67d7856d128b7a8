/*
 * Wraps the Z-Wave Indicator command class for one device endpoint: set sends a one-byte value,
 * and get requests the current value and returns it unsigned. The class version is read once in
 * the constructor. Both calls first pass through checkIsVersionSupported, which only logs. Nothing
 * is cached, so store, restore, fillCache and toString do nothing.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCIndicator;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCIndicator.COMMAND_CLASS_INDICATOR)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Indicator")
@PlaceHolder(false)
@LogSource
public class IndicatorInfo extends TZWaveCommandClass implements CCIndicator, ClassInfoProvider {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(IndicatorInfo.class);

  /**
   * Version fetched from the device at construction; 1 and -1 pass the check silently.
   */
  protected final int ccIndicatorVer;

  /**
   * Number of version warnings already logged; once it is above 0, checkIsVersionSupported stays
   * silent.
   */
  public int countCheckVersion = 0;

  public IndicatorInfo(ZWaveCtrl ctrl, ZWaveDev dev, int endpoint, boolean isSecure) {
    super(ctrl, dev.zwdev, endpoint, isSecure);
    ccIndicatorVer = this.dev.getVersion(COMMAND_CLASS_INDICATOR, isSecure);
  }

  @Override
  public int getCommandClass() {
    return COMMAND_CLASS_INDICATOR;
  }

  @Override
  public void store(OutputStream os) throws IOException {
    //no-op
  }

  @Override
  public void restore(InputStream is) throws IOException {
    //no-op
  }

  @Override
  public boolean fillCache() throws IOException {
    //no-op
    return false;
  }

  @Override
  public StringBuffer toString(StringBuffer sb) {
    //no-op
    return sb;
  }

  @Override
  public void resetFailCounter() {
    fic.resetCounters();
  }

  @Override
  public void set(int value) throws IOException {
    checkIsVersionSupported();

    // Values outside 0..99 and 255 are only logged and then still sent; the cast keeps the low
    // byte, so 255 goes out as 0xFF and 256 as 0x00.
    if (value < 0 || (value > 99 && value != 0xFF)) {
      logger.trace_warning_new("IndicatorInfo.java", 121, 7,
          "[0-99][255] are allowed: Incorrect value: %d", new Object[] {value});
    }
    sendMayBeMultiChannel(COMMAND_CLASS_INDICATOR, 0x01, new byte [] {(byte)value}, null);
  }

  @Override
  public int get() throws IOException {
    checkIsVersionSupported();

    ZWaveMessage [] resp = new ZWaveMessage[1];
    sendMayBeMultiChannel(COMMAND_CLASS_INDICATOR, 0x02, null, resp);
    if (checkExpectedReport(COMMAND_CLASS_INDICATOR, 0x03, resp[0])) {
      byte[] params;
      // A report without parameters raises an IOException naming the node instead of reading a
      // null array.
      if ((params = resp[0].getParameters()) == null) {
        throw new IOException(getNodeInfo() + "The payload of the message missing!");
      } else {
        // Masking turns the signed byte into 0..255.
        int returnVal  = params[0] & 0xFF;
        if (returnVal < 0 || (returnVal > 99 && returnVal != 0xFF)) {
            logger.trace_warning_new("IndicatorInfo.java", 158, 3,
              "By the specification for CCIndicator command class are allowed:"
              + " [0-99][255]. The current value is illegal!"
              + " The value, which coming from the device is: %d", new Object[] {returnVal});
        }
        return returnVal;
      }
    } else {
      throw handleUnexpectedMessageAndException(resp[0]);
    }
  }

  /**
   * Never throws: for any version other than 1 or -1 it logs one warning and bumps the counter, so
   * later calls stay silent.
   */
  protected void checkIsVersionSupported() {
    //if the current version is 1 or unknown no need to check anymore
    if (1 == ccIndicatorVer || ccIndicatorVer == -1) {
      return;
    } else if (countCheckVersion == 0) {
      logger.trace_warning_new("IndicatorInfo.java", 177, 1,
                      "CCIndicator version %d doesn't support command class with version: %d",
                      new Object[] {ccIndicatorVer, 1});
      countCheckVersion++;
    }
  }
}
