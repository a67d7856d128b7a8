/*
 * Implements the User Code command class (99, hex 0x63) for one device instance. It reads, caches
 * and persists how many user codes the device supports, and it sends set and get requests for
 * single codes. Every request goes out through the inherited sendMayBeMultiChannel, and each reply
 * is checked with checkExpectedReport before its parameter bytes are parsed. The supported-code
 * count is the only state the class keeps: fillCache fetches it once, store and restore move it
 * through a versioned stream, and the toString variant prints it.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCUserCode;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(99)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("User Code")
@PlaceHolder(false)
@LogSource
public class UserCodeInfo extends TZWaveCommandClass implements ClassInfoProvider,CCUserCode {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(UserCodeInfo.class);
  
  //******************************UserCode Information Data****************************
  private int userCodesNumber = -1;
  
  
  // ----------------- Communication with the storage level - start --------

  private static final int DATA_VERSION=1;
  
  // ----------------- Communication with the storage level - end --------

  public UserCodeInfo(ZWaveCtrl controller, ZWaveDev devimpl, int instance, boolean secure) {
    super(controller,devimpl.zwdev,instance,secure);
  }
  
  public int getCachedUserCodesNumber() {
  	return userCodesNumber;
  }
  
  /**
   * Always queries the device and overwrites the cached count, unlike getCachedUserCodesNumber.
   */
  public int getUserCodesNumber() throws IOException {
    userCodesNumber = doGetUserCodesNumber();
    return userCodesNumber;
  }

  public boolean fillCache() throws IOException {
    if (logger.enabled) logger.trace_debug_new("UserCodeInfo.java", 70, 2, "", new Object[0]);
    // The device is queried only while the count is still -1. The method returns false after such
    // a query and true when the value was already cached.
    boolean result = userCodesNumber==-1;
    if (result) {
      userCodesNumber = getUserCodesNumber();
      if (logger.enabled) logger.trace_debug_new("UserCodeInfo.java", 75, 2, "read from the device %d", new Object[]{Integer.valueOf(userCodesNumber)});
    }
    return !result;
  }

  public void store(OutputStream os) throws IOException {
    // The layout is two ints, the data version and then the count, and restore reads them in this
    // order.
    PDataStream.writeInt(DATA_VERSION, os);
    PDataStream.writeInt(userCodesNumber, os);
  }

  public void restore(InputStream is) throws IOException {
    if (logger.enabled) logger.trace_debug_new("UserCodeInfo.java", 94, 8, "", new Object[0]);
    // Any data version other than 1 throws and leaves the cached count untouched.
    if (PDataStream.readInt(is)==DATA_VERSION) {
      userCodesNumber =  PDataStream.readInt(is);

      if (logger.enabled) logger.trace_debug_new("UserCodeInfo.java", 97, 8, "restored User Code Info: %d", new Object[]{Integer.valueOf(userCodesNumber)});
    } else {
      throw new IOException("Unsupported data version.");
    }
  }

  public StringBuffer toString(StringBuffer sb) {
    // A count of 0 prints as not supported, while -1 (never read) prints as a plain number.
    sb.append("\tUserCode(").append(instance).append("):\r\n\t\t")
      .append(userCodesNumber==0 ? "Not Supported User Codes." : "Number of Supported User Codes:\t" + userCodesNumber).append("\r\n");
    return sb;
  }

  private int doGetUserCodesNumber() throws IOException {
    ZWaveMessage m[] = new ZWaveMessage[1];
    // Sends command 0x04 with no parameters, and the reply lands in m[0]. Only a 0x05 report is
    // accepted.
    sendMayBeMultiChannel( 0x63, 0x04, null, m);

    if (checkExpectedReport(0x63, 0x05, m[0])) {
      byte[] params = m[0].getParameters();
      if (logger.enabled) logger.trace_debug_new("UserCodeInfo.java", 128, 1, "UserCodes Number: %d", new Object[]{Byte.valueOf(params[0])});
      // The count is one unsigned byte, so a raw byte of -56 becomes 200.
      return 0xFF&params[0];
    }    else {
      throw handleUnexpectedMessageAndException(m[0]);
    }
  }

@Override
public int getCommandClass() {
	// Matches the value in the CommandClass annotation.
	return 99;
}

@Override
public void resetFailCounter() {
	fic.resetCounters();
}

@Override
public void setUserCode(int userId, int status, String userCode)
		throws IOException {
	// Parameters are the user id, then the status, then one byte per character. Each value keeps
	// only its low 8 bits, so user id 300 is sent as 44.
	byte[] param = new byte[2 + userCode.toCharArray().length];
	  param[0] = (byte) userId;
	  param[1] = (byte) status;
	  for (int i = 0; i < userCode.toCharArray().length; i++) {
		  char ch = userCode.toCharArray()[i];
		  param[2 + i] = (byte) ch;
	  }
	// Command 0x01 is sent with no reply array, so nothing is read back.
	sendMayBeMultiChannel(99, 0x01, param, null);
}

@Override
public void setUserCode(int userId, int status, byte[] userCode)
		throws IOException {
  // An empty code is replaced by the string "0", which goes out as the single byte 48.
  if (userCode.length > 0) {
  		byte[] param = new byte[2 + userCode.length];
  		param[0] = (byte) userId;
  		param[1] = (byte) status;
  		System.arraycopy(userCode, 0, param, 2, userCode.length);
  		sendMayBeMultiChannel(99, 0x01, param, null);
  } else {
    setUserCode(userId, status, "0");
  }
}

@Override
public UserCodeReport getUserCode(int userId) throws IOException {
  ZWaveMessage[] m = new ZWaveMessage[1];
  byte[] param = { (byte) userId };
  // Command 0x02 carries the user id as one byte. Only a 0x03 report is parsed into a
  // UserCodeReport, and any other reply is turned into an exception that is thrown.
  sendMayBeMultiChannel(99, 0x02, param, m);
  if (checkExpectedReport(99, 0x03, m[0])) {
    byte[] params = m[0].getParameters();
    UserCodeReport rep = new UserCodeReport(params);
    if (logger.enabled) logger.trace_debug_new("UserCodeInfo.java", 207, 5, "User Code Report: %s", new Object[]{rep});
    return rep;
  } else {
    throw handleUnexpectedMessageAndException(m[0]);
  }
}
}
