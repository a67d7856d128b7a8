package com.zalnoren.mbs.services.knx.dpt;

/**
 * This <code>DPT</code> implementation is used when a type, not supported by this implementation
 * is used.
 */
public class DPTGeneric extends AbstractDPT {

  /**
   * Creates a new generic datapoint object with the specified datapoint
   * type.
   * @param majorType the major datapoint type
   * @param minorType the minor datapoint type
   */
  public DPTGeneric(int majorType, int minorType) throws DPTException {
    super(null, majorType, minorType);
  }

  /**
   * Without PDU data the size comes from the DatapointType table for this major and minor pair;
   * once PDU data is present, its byte length times eight is the size, so a 3-byte PDU gives 24
   * bits.
   */
  public int getPDUBitsLength() {
    if (pduData == null) {
      DatapointType dpt = DatapointType.getDatapointType(major, minor);
      if (dpt != null) {
        return dpt.getSizeInBits();
      } else {
        // An unknown major and minor pair cannot be sized, so this fails rather than guessing a
        // length.
        throw new IllegalArgumentException("The specified major type " + major + " is not supported");
      }
    } else {
      return pduData.length * 8;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(30);
    sb.append("DPTGeneric (");
    toStringCommon(sb);
    sb.append(')');
    return sb.toString();
  }

}
