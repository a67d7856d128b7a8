/*
 * Assigns a dense run of int constants, 0 through 49, with each field one greater than the field
 * before it, so every name in the outer class and its four nested classes gets its own value.
 * Numbering runs through the outer class first and then through the nested classes in declaration
 * order, each nested class starting from the last value of the one before it. All of them are
 * compile-time constants, so code that reads them gets the numbers copied in when it is compiled
 * and must be recompiled after any renumbering.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo;

public class L {
  /**
   * Anchors the whole chain at zero; changing it shifts every later value, including those in the
   * nested classes, by the same amount.
   */
  public static final int MAC = 0;

  public static final int SecurityInfo = MAC + 1;

  public static final int bytesToLong = SecurityInfo + 1;

  public static final int checkGenerateKeys = bytesToLong + 1;

  public static final int decrypt = checkGenerateKeys + 1;

  public static final int encapsulate = decrypt + 1;

  public static final int encapsulateAndSend = encapsulate + 1;

  public static final int encapsulateSendAndListen = encapsulateAndSend + 1;

  public static final int encrypt = encapsulateSendAndListen + 1;

  public static final int fillCache = encrypt + 1;

  public static final int getCommandClass = fillCache + 1;

  public static final int getCryptoPartAlignedTo16bytes = getCommandClass + 1;

  public static final int getFullIV = getCryptoPartAlignedTo16bytes + 1;

  public static final int getInternalNonce = getFullIV + 1;

  public static final int getInternalNonceMessage = getInternalNonce + 1;

  public static final int getNonce = getInternalNonceMessage + 1;

  public static final int getScheme = getNonce + 1;

  public static final int getSecureInclusionLastCommand = getScheme + 1;

  public static final int getSecureInclusionStatus = getSecureInclusionLastCommand + 1;

  public static final int getSupportedCommandClasses = getSecureInclusionStatus + 1;

  public static final int insertReceiverNonceID = getSupportedCommandClasses + 1;

  public static final int internalSend = insertReceiverNonceID + 1;

  public static final int longToBytes = internalSend + 1;

  public static final int removeInternalNonce = longToBytes + 1;

  public static final int reportNetworkKeyVerify = removeInternalNonce + 1;

  public static final int reportNonce = reportNetworkKeyVerify + 1;

  public static final int reportScheme = reportNonce + 1;

  public static final int reportSchemeSecure = reportScheme + 1;

  public static final int reportSupportedCommmandClasses = reportSchemeSecure + 1;

  public static final int resetFailCounter = reportSupportedCommmandClasses + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int setNetworkKey = restore + 1;

  public static final int setSchemeInherit = setNetworkKey + 1;

  public static final int store = setSchemeInherit + 1;

  /**
   * Last value of the outer class, 34; the first nested class continues from here, so a field
   * added below this one must also become SecureRunnable's base or two names will share a value.
   */
  public static final int toString = store + 1;

  public class SecureRunnable {
    public static final int SecureRunnable = toString + 1;

    public static final int run = SecureRunnable + 1;

    public static final int secureRun = run + 1;
  }

  public class SupportedCCReport {
    /**
     * Reaches back into SecureRunnable by qualified name, so SupportedCCReport starts at 38, right
     * after secureRun at 37.
     */
    public static final int SupportedCCReport = SecureRunnable.secureRun + 1;

    public static final int handleReport = SupportedCCReport + 1;

    public static final int responseToFollow = handleReport + 1;
  }

  public class Nonce {
    public static final int Nonce = SupportedCCReport.responseToFollow + 1;

    public static final int equals = Nonce + 1;

    public static final int getOuterType = equals + 1;

    public static final int hashCode = getOuterType + 1;
  }

  public class SequenceListener {
    public static final int SequenceListener = Nonce.hashCode + 1;

    public static final int composeResponse = SequenceListener + 1;

    public static final int findMultiChannelOffset = composeResponse + 1;

    public static final int getResponse = findMultiChannelOffset + 1;

    /**
     * Shares its name with SupportedCCReport.responseToFollow but holds 49 against that field's
     * 40, so callers must qualify it by its class.
     */
    public static final int responseToFollow = getResponse + 1;
  }
}
