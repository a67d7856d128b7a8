/*
 * Holds a string as its UTF-8 bytes followed by a zero terminator under major number 28, minor 1.
 * The buffer length varies with the text, so the bit length is computed from it. setValue encodes
 * and appends the terminator, setPDU checks that incoming bytes end in zero, and getValue decodes
 * up to the first zero byte.
 */
package com.zalnoren.mbs.services.knx.dpt;

import java.io.UnsupportedEncodingException;

public class DPTUTF8String extends AbstractDPT {

	public static final int DPT_UTF_8_STRING	= 1;
	
	public DPTUTF8String(String value) throws DPTException {
		super(MAJOR, DPT_UTF_8_STRING);
		setValue(value);
	}
	
	public DPTUTF8String(byte[] pdu) throws DPTException {
		super(pdu, MAJOR, DPT_UTF_8_STRING);
	}

	public int getPDUBitsLength() {
		if(pduData != null) {
			return pduData.length * 8;
		}
		// This returns -1 only while no buffer has been assigned.
		return -1;
	}
	
	public void setPDU(byte[] pdu) throws DPTException {
		if(pdu == null || pdu.length == 0) {
			// This DPT allows to have a null pdu without raising an exception.
			pduData = new byte[1];
			return;
		}
		if(pdu != null && pdu[pdu.length - 1] != 0) {
			// For example, bytes 61 62 with no trailing 00 are rejected.
			throw new DPTException("The PDU must be NULL (00) terminated.");
		}
		pduData = pdu;
	}
	
	public void setValueObject(Object value) throws DPTException {
		// A non-String argument throws ClassCastException.
		setValue((String)value);
	}
	
	public Object getValueObject() {
		return getValue();
	}
	
	public void setValue(String value) throws DPTException {
		try {
			byte[] bytes = value.getBytes("UTF-8");
			// The extra byte stays zero and acts as the terminator: "abc" gives a 4-byte buffer,
			// or 32 bits.
			pduData = new byte[bytes.length + 1];
			System.arraycopy(bytes, 0, pduData, 0, bytes.length);
		}
		catch(UnsupportedEncodingException e) {
			throw new DPTException(e.getMessage());
		}
	}

	public String getValue()  {
		int len;
		// The scan stops at the first zero. Any bytes after it are ignored, and with no zero at
		// all the whole buffer is decoded.
		for(len = 0; len < pduData.length && pduData[len] != 0; len++) {
			;
		}
		try {
			return new String(pduData, 0, len, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			// Returning the string, but maybe distorted
			return new String(pduData, 0, len);
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTUTF8String (");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
	
	private static final int MAJOR = 28;
}
