package com.zalnoren.mbs.services.knx.dpt;

import java.nio.charset.StandardCharsets;

/**
 * Represents an ASCII variable length string with Latin 1 encoding (ISO-8859-1;
 * recip. class none / 16 bit).
 * 
 */
public class DPTVarString extends AbstractDPT {
	
	/** The minor type. */
	public static final int DPT_VARSTRING_8859_1 = 1;
	
	/**
	 * Creates a DPT instance from the specified value.
	 * 
	 * @param value
	 *                the string value
	 */
	public DPTVarString(String value) {
		super(24, DPT_VARSTRING_8859_1);
		setValue(value);
	}
	
	/**
	 * Creates a DPT instance from the specified PDU data.
	 * 
	 * @param pdu
	 *                the PDU data
	 * @throws DPTException
	 *                 if the PDU data is invalid (e.g. the PDU is not NULL
	 *                 terminated)
	 * @see #setPDU(byte[])
	 */
	public DPTVarString(byte[] pdu) throws DPTException {
		super(pdu, 24, DPT_VARSTRING_8859_1);
	}
	
	public int getPDUBitsLength() {
		// Length follows the stored array, terminator included: "AB" is stored as 3 bytes and
		// reports 24 bits.
		return pduData == null ? -1 : pduData.length * 8;
	}
	
	public void setPDU(byte[] pdu) throws DPTException {
		// Validate the PDU
		if ((pdu == null) || (pdu.length == 0)) {
			// A null or empty PDU becomes a single zero byte, which reads back as the empty
			// string.
			pduData = new byte[1];
			return;
		} else if (pdu[pdu.length - 1] != 0) {
			throw new DPTException("The PDU must be NULL terminated.");
		} else {
			// The caller's array is kept as it is, so later changes to it show through this
			// instance.
			pduData = pdu;
		}
	}
	
	/**
	 * Sets the string value.
	 * 
	 * @param value
	 *                the value string
	 * @see #getValue()
	 */
	public void setValue(String value) {
		// Encodes as Latin 1 (ISO-8859-1), one byte per character.
		byte[] byteValue = value.getBytes(StandardCharsets.ISO_8859_1);
		// One extra byte is left zero as the terminator that setPDU requires.
		pduData = new byte[byteValue.length + 1];
		System.arraycopy(byteValue, 0, pduData, 0, byteValue.length);
	}
	
	/**
	 * Returns the string value.
	 * 
	 * @return the string value
	 * @see #setValue(String)
	 */
	public String getValue() {
		int len = 0;
		// Stops at the first zero byte, so any bytes after an embedded zero are ignored.
		while (len < pduData.length && pduData[len] != 0)
			len++;
		return new String(pduData, 0, len, StandardCharsets.ISO_8859_1);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTVarString (");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		
		return sb.toString();
	}
	
	public Object getValueObject() {
		return getValue();
	}
	
	public void setValueObject(Object valueObject) throws DPTException {
		setValue((String) valueObject);
	}
}
