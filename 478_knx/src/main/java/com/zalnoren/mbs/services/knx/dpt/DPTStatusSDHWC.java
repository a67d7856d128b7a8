package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class defines the DPT 21.103 (DPT_StatusSDHWC).
 * This is a 8 bit PDU and only LSB is used.
 * <p>
 * Bit field coding:
 * <p>
 * <code>
 *   bit 0: Fault
 *   bit 1: SDHW_load_active
 *   bit 2: Solar_load_sufficient
 * </code>
 *
 */
public class DPTStatusSDHWC extends AbstractDPT {
  /** Minor type for this DPT. */
  public static final int DPT_STATUS_SDHWC_MINOR = 103;
  /**
   * Create new DPTStatusSDHWC.
   *
   * @param fault the Fault flag.
   * @param sdhwLoadActive the SDHWLoad flag.
   * @param solarLoadSufficient the SolarLoadSufficient flag.
   */
  public DPTStatusSDHWC(boolean fault, boolean sdhwLoadActive, boolean solarLoadSufficient) {
    super(21, DPT_STATUS_SDHWC_MINOR);
    // The buffer must exist before the setters run, since each one reads and rewrites pduData[0];
    // a fresh array starts at zero, so unset bits stay clear.
    pduData = new byte[1]; // only lsb
    setFault(fault);
    setSDHWLoadActive(sdhwLoadActive);
    setSolarLoadSufficient(solarLoadSufficient);
  }

  /**
   * Creates new DPTStatusSDHWC from the PDU.
   *
   * @param pdu the PDU
   * @throws DPTException in case of wrong types.
   */
  public DPTStatusSDHWC(byte pdu[]) throws DPTException {
    // The PDU is handed to the superclass as is; nothing here checks the reserved upper bits.
    super(pdu, 21, DPT_STATUS_SDHWC_MINOR);
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
   */
  public int getPDUBitsLength() {
    return 8;
  }

  /**
   * Sets the Fault.
   *
   * @param fault the Fault.
   */
  public void setFault(boolean fault) {
    // Only bit 0 changes; the other flag bits in the same byte are kept as they are.
    pduData[0] = setBit(pduData[0], 0, fault);
  }

  /**
   * Sets the SDHWLoad flag.
   *
   * @param sdhwLoadActive the SDHWLoad.
   */
  public void setSDHWLoadActive(boolean sdhwLoadActive) {
    pduData[0] = setBit(pduData[0], 1, sdhwLoadActive);
  }

  /**
   * Sets the SolarLoadSufficient.
   *
   * @param solarLoadSufficient the SolarLoadSufficient.
   */
  public void setSolarLoadSufficient(boolean solarLoadSufficient) {
    pduData[0] = setBit(pduData[0], 2, solarLoadSufficient);
  }

  /**
   * Gets the fault flag.
   * @return the fault flag.
   */
  public boolean isFault() {
    return isBitSet(pduData[0], 0);
  }

  /**
   * Checks the SDHWLoad flag.
   * @return the SDHWLoad flag.
   */
  public boolean isSDHWLoadActive() {
    return isBitSet(pduData[0], 1);
  }

  /**
   * Checks the SolarLoadSufficient flag.
   * @return the solarLoadSufficient flag.
   */
  public boolean isSolarLoadSufficient() {
    return isBitSet(pduData[0], 2);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
      // Flags are read back from the PDU, so the output shows what is encoded and not what was
      // passed in.
      final StringBuilder buf = new StringBuilder(100);
      buf.append("DPTStatusSDHWC (");
      toStringCommon(buf)
          .append("fault = ").append(isFault()).append(", ")
          .append("sdhwLoadActive = ").append(isSDHWLoadActive()).append(", ")
          .append("solarisLoadSufficient = ").append(isSolarLoadSufficient());
      buf.append(')');
      return buf.toString();
  }
}
