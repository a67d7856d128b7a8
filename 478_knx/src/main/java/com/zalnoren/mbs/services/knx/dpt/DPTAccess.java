package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class represents "15.000. DPT_Access_Data" datapoint type.
 * 
 */

public class DPTAccess extends AbstractDPT {

	/**
	 * The minor type "15.000"
	 */
	public final static int DPT_ACCESS_DATA = 0;

	/**
	 * Creates a new DPT object setting its major type to "15" and minor type
	 * as specified.
	 * 
	 * @param d1
	 *            The d1 digit.
	 * @param d2
	 *            The d2 digit.
	 * @param d3
	 *            The d3 digit.
	 * @param d4
	 *            The d4 digit.
	 * @param d5
	 *            The d5 digit.
	 * @param d6
	 *            The d6 digit.
	 * @param index
	 *            The index.
	 * @param detectionError
	 *            The detection error flag.
	 * @param permissionAccepted
	 *            The permission accepted flag.
	 * @param readDirrectionRightToLeft
	 *            The read direction right to left flag.
	 * @param accessInformationEncrypted
	 *            The access information encrypted flag.
	 * @param minorType
	 *            One of the DPT_ACCESS_* constants.
	 * @throws IllegalArgumentException
	 *             If parameter is out of range.
	 */
	public DPTAccess(int d1, int d2, int d3, int d4, int d5, int d6, int index, boolean detectionError, boolean permissionAccepted,
			boolean readDirrectionRightToLeft, boolean accessInformationEncrypted, int minorType) {
		super(15, minorType);
		// The buffer must exist before the setters below run, since each one writes into it; its
		// four bytes hold three digit bytes and one byte for index and flags.
		pduData = new byte[4];

		// Digits are packed two per byte, high nibble first, so d1 and d2 share byte 0, d3 and d4
		// byte 1, d5 and d6 byte 2.
		setD1(d1);
		setD2(d2);
		setD3(d3);
		setD4(d4);
		setD5(d5);
		setD6(d6);
		// Index and the four flags all share byte 3, each setter keeping the bits the others own.
		setIndex(index);
		setDetectionError(detectionError);
		setPermissionAccepted(permissionAccepted);
		setReadDirrectionRightToLeft(readDirrectionRightToLeft);
		setAccessInformationEncrypted(accessInformationEncrypted);
	}

	/**
	 * Creates a new DPT object setting its major type to "15" and minor type
	 * to <code>DPT_ACCESS_DATA</code>.
	 * 
	 * @param d1
	 *            The d1 digit.
	 * @param d2
	 *            The d2 digit.
	 * @param d3
	 *            The d3 digit.
	 * @param d4
	 *            The d4 digit.
	 * @param d5
	 *            The d5 digit.
	 * @param d6
	 *            The d6 digit.
	 * @param index
	 *            The index.
	 * @param detectionError
	 *            The detection error flag.
	 * @param permissionAccepted
	 *            The permission accepted flag.
	 * @param readDirrectionRightToLeft
	 *            The read direction right to left flag.
	 * @param accessInformationEncrypted
	 *            The access information encrypted flag.
	 * @throws IllegalArgumentException
	 *             If parameter is out of range.
	 */
	public DPTAccess(int d1, int d2, int d3, int d4, int d5, int d6, int index, boolean detectionError, boolean permissionAccepted,
			boolean readDirrectionRightToLeft, boolean accessInformationEncrypted) {
		this(d1, d2, d3, d4, d5, d6, index, detectionError, permissionAccepted, readDirrectionRightToLeft, accessInformationEncrypted,
		        DPT_ACCESS_DATA);
	}

	/**
	 * Creates a new DPT object from the specified data. The minor type is
	 * initialized to the specified type.
	 * 
	 * @param pdu
	 *            The higher level PDU data.
	 * @param minorType
	 *            One of the DPT_ACCESS_* constants.
	 * @throws DPTException
	 *             If minor type is not one of the DPT_ACCESS_* constants or
	 *             PDU length is wrong.
	 */
	public DPTAccess(byte[] pdu, int minorType) throws DPTException {
		super(pdu, 15, minorType);
	}

	/**
	 * Creates a new DPT object from the specified data. The minor type is
	 * initialized to <code>DPT_ACCESS_DATA</code>.
	 * 
	 * @param pdu
	 *            The higher level PDU data.
	 * @throws DPTException
	 *             If PDU is null or its length is wrong.
	 */
	public DPTAccess(byte[] pdu) throws DPTException {
		this(pdu, DPT_ACCESS_DATA);
	}

	/*
	 * (Overrides super).
	 */
	public int getPDUBitsLength() {
		// Four bytes of payload, matching the buffer allocated by the value constructor.
		return 32;
	}

	/**
	 * Sets the <i>d1</i> digit.
	 * 
	 * @param digit
	 *            The digit value.
	 * @throws IllegalArgumentException
	 *             If digit is not in the range 0 - 9.
	 */
	public void setD1(int digit) {
		setDigit(0, digit);
	}

	/**
	 * Returns the <i>d1</i> digit.
	 * 
	 * @return The digit value.
	 */
	public int getD1() {
		return getDigit(0);
	}

	/**
	 * Sets the <i>d2</i> digit.
	 * 
	 * @param digit
	 *            The digit value.
	 * @throws IllegalArgumentException
	 *             If digit is not in the range 0 - 9.
	 */
	public void setD2(int digit) {
		setDigit(1, digit);
	}

	/**
	 * Returns the <i>d2</i> digit.
	 * 
	 * @return The digit value.
	 */
	public int getD2() {
		return getDigit(1);
	}

	/**
	 * Sets the <i>d3</i> digit.
	 * 
	 * @param digit
	 *            The digit value.
	 * @throws IllegalArgumentException
	 *             If digit is not in the range 0 - 9.
	 */
	public void setD3(int digit) {
		setDigit(2, digit);
	}

	/**
	 * Returns the <i>d3</i> digit.
	 * 
	 * @return The digit value.
	 */
	public int getD3() {
		return getDigit(2);
	}

	/**
	 * Sets the <i>d4</i> digit.
	 * 
	 * @param digit
	 *            The digit value.
	 * @throws IllegalArgumentException
	 *             If digit is not in the range 0 - 9.
	 */
	public void setD4(int digit) {
		setDigit(3, digit);
	}

	/**
	 * Returns the <i>d4</i> digit.
	 * 
	 * @return The digit value.
	 */
	public int getD4() {
		return getDigit(3);
	}

	/**
	 * Sets the <i>d5</i> digit.
	 * 
	 * @param digit
	 *            The digit value.
	 * @throws IllegalArgumentException
	 *             If digit is not in the range 0 - 9.
	 */
	public void setD5(int digit) {
		setDigit(4, digit);
	}

	/**
	 * Returns the <i>d5</i> digit.
	 * 
	 * @return The digit value.
	 */
	public int getD5() {
		return getDigit(4);
	}

	/**
	 * Sets the <i>d6</i> digit.
	 * 
	 * @param digit
	 *            The digit value.
	 * @throws IllegalArgumentException
	 *             If digit is not in the range 0 - 9.
	 */
	public void setD6(int digit) {
		setDigit(5, digit);
	}

	/**
	 * Returns the <i>d6</i> digit.
	 * 
	 * @return The digit value.
	 */
	public int getD6() {
		return getDigit(5);
	}

	/**
	 * Sets the <i>index</i>.
	 * 
	 * @param index
	 *            The index value.
	 * @throws IllegalArgumentException
	 *             If index is not in the range 0 - 15.
	 */
	public void setIndex(int index) {
		assertRange(0, 15, index);
		// The high nibble is masked in so the four flags in bits 7 to 4 survive; index 9 with
		// flags 0xA0 gives 0xA9.
		pduData[3] = (byte) ((pduData[3] & 0xF0) | index);
	}

	/**
	 * Returns the <i>index</i>.
	 * 
	 * @return The index value.
	 */
	public int getIndex() {
		// Only the low nibble is kept, so the result is always 0 to 15 and never negative.
		byte index = (byte) (pduData[3] & 0xF);
		return index;
	}

	/**
	 * Sets the <i>detection error</i> flag.
	 * 
	 * @param detectionError
	 *            The detection error flag value.
	 */
	public void setDetectionError(boolean detectionError) {
		pduData[3] = setBit(pduData[3], 7, detectionError);
	}

	/**
	 * Returns the <i>detection error</i> flag.
	 * 
	 * @return The detection error flag value.
	 */
	public boolean isDetectionError() {
		return isBitSet(pduData[3], 7);
	}

	/**
	 * Sets the <i>permission accepted</i> flag.
	 * 
	 * @param accepted
	 *            The permission accepted flag value.
	 */
	public void setPermissionAccepted(boolean accepted) {
		pduData[3] = setBit(pduData[3], 6, accepted);
	}

	/**
	 * Returns the <i>permission accepted</i> flag.
	 * 
	 * @return The permission accepted flag value.
	 */
	public boolean isPermissionAccepted() {
		return isBitSet(pduData[3], 6);
	}

	/**
	 * Sets the <i>read direction right to left</i>.
	 * 
	 * @param rightToLeft
	 *            The read direction right to left flag value.
	 */
	public void setReadDirrectionRightToLeft(boolean rightToLeft) {
		pduData[3] = setBit(pduData[3], 5, rightToLeft);
	}

	/**
	 * Returns the <i>read direction right to left</i> flag.
	 * 
	 * @return The read direction right to left flag value.
	 */
	public boolean isReadDirrectionRightToLeft() {
		return isBitSet(pduData[3], 5);
	}

	/**
	 * Sets the <i>access information encrypted</i> flag.
	 * 
	 * @param encrypted
	 *            The access information encrypted flag value.
	 */
	public void setAccessInformationEncrypted(boolean encrypted) {
		pduData[3] = setBit(pduData[3], 4, encrypted);
	}

	/**
	 * Returns the <i>access information encrypted</i> flag.
	 * 
	 * @return The access information encrypted flag value.
	 */
	public boolean isAccessInformationEncrypted() {
		return isBitSet(pduData[3], 4);
	}

	/*
	 * (Overrides super).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("DPTAccess (");
		toStringCommon(sb).append("d1 = ").append(getD1()).append(", ").append("d2 = ").append(getD2()).append(", ")
		        .append("d3 = ").append(getD3()).append(", ").append("d4 = ").append(getD4()).append(", ").append("d5 = ")
		        .append(getD5()).append(", ").append("d6 = ").append(getD6()).append(", ").append("index = ").append(getIndex()).append(", ")
		        .append("permissionAccepted = ").append(isPermissionAccepted()).append(", ").append("accessInformationEncrypted = ")
		        .append(isAccessInformationEncrypted()).append(", ").append("readDirrectionRightToLeft = ")
		        .append(isReadDirrectionRightToLeft()).append(", ").append("detectionError = ").append(isDetectionError());
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Writes one BCD-style digit into its nibble; index 0 to 5 maps to byte index/2, even indexes
	 * taking the high nibble.
	 */
	private void setDigit(int index, int digit) {
		assertRange(0, 9, digit);

		int byteIndex = index / 2;
		boolean highNibble = index % 2 == 0;

		int mask = highNibble ? 0xF0 : 0x0F;
		int shift = highNibble ? 4 : 0;

		// The other nibble is preserved; digit 7 at index 2 over byte 0x05 gives 0x75.
		pduData[byteIndex] = (byte) ((digit << shift & mask) | (pduData[byteIndex] & ~mask));
	}

	private int getDigit(int index) {
		int byteIndex = index / 2;
		boolean highNibble = index % 2 == 0;

		int shift = highNibble ? 4 : 0;
		// The sign extension of the byte shift is cut off by the 0xF mask, so 0x9X yields 9, not a
		// negative value.
		return pduData[byteIndex] >> shift & 0xF;
	}
}
