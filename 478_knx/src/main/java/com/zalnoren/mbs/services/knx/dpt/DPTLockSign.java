package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  pwrReduction: 0 .. 100 %&nbsp;<br>
 *  lockRequest:
 *  <ul>
 *  	<li>Lock request = 1</li>
 *   	<li>Unlock request = 0</li>
 *  </ul>
 *  type:
 *  <ul>
 *  	<li>Lock sign VAL request = 0</li>
 *   	<li>Lock sign STOP request = 1</li>
 *  </ul>
 * <br>
 */
public class DPTLockSign extends AbstractDPT {
  /** Lock sign */
  public static final int DPT_LOCKSIGN_MINOR = 101;

  /**
   * Creates a lock sign datapoint object with the specified values.
   */
  public DPTLockSign(int pwrReduction, boolean lockRequest, boolean type) {
    super(207, DPT_LOCKSIGN_MINOR);
    // The buffer is created before the setters because they write into it directly.
    pduData = new byte[2];
    setPwrReduction(pwrReduction);
    setLockRequest(lockRequest);
    setType(type);
  }

  /**
   * Creates a new lock sign datapoint object with the specified datapoint
   * data.
   * @param pdu a data stream that conforms to this
   *    datapoint type
   * @throws DPTException if the PDU is incorrect
   */
  public DPTLockSign(byte[] pdu) throws DPTException {
    super(pdu, 207, DPT_LOCKSIGN_MINOR);
  }

  public int getPDUBitsLength() {
    return 16;
  }

  /**
   * Set the power reduction value.
   */
  public void setPwrReduction(int pwrReduction) {
    // Only 0 to 100 percent is accepted, so the first byte never exceeds 100.
    assertRange(0, 100, pwrReduction);
    pduData[0] = (byte) (pwrReduction & 0xFF);
  }

  /**
   * Set the lock request bit.
   */
  public void setLockRequest(boolean lockRequest) {
    // Lock request and type share the second byte as bits 0 and 1, so each setter changes only its
    // own bit.
    pduData[1] = setBit(pduData[1], 0, lockRequest);
  }

  /**
   * Set the type bit.
   */
  public void setType(boolean type) {
    pduData[1] = setBit(pduData[1], 1, type);
  }

  /**
   * Return the power reduction value.
   */
  public int getPwrReduction() {
    return pduData[0] & 0xFF;
  }

  /**
   * Return the lock request bit.
   */
  public boolean isLockRequest() {
    return isBitSet(pduData[1], 0);
  }

  /**
   * Return the type bit.
   */
  public boolean isType() {
    return isBitSet(pduData[1], 1);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    sb.append("DPTLockSign (");
    toStringCommon(sb).append("pwrReduction = ").append(getPwrReduction()).append(", ");
    sb.append("lockRequest = ").append(isLockRequest()).append(", ");
    sb.append("type = ").append(isType());
    sb.append(')');
    return sb.toString();
  }

}
