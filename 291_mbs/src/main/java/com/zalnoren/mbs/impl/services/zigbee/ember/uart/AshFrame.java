package com.zalnoren.mbs.impl.services.zigbee.ember.uart;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and parses ASH frames: the control byte plus optional data, with randomizing, byte
 * stuffing, a CRC and a closing FLAG byte.
 */
class AshFrame {
	public static final byte FLAG = (byte)0x7e;
	public static final byte ESCAPE = (byte)0x7d;
	public static final byte XON = (byte)0x11;
	public static final byte XOFF = (byte)0x13;
	public static final byte SUBSTITUTE = (byte)0x18;
	public static final byte CANCEL = (byte)0x1a;

	/**
	 * Any of these bytes inside a frame is sent as ESCAPE followed by the byte XORed with 0x20.
	 */
	public static final byte[] RESERVED_CHARACTERS = new byte[] {
		FLAG, ESCAPE, XON, XOFF, SUBSTITUTE, CANCEL
	};

	private byte control;
	private final byte[] data;

	public AshFrame(byte control, byte[] data) {
		this.control = control;
		this.data = data;
	}

	public byte getControl() {
		return control;
	}
	
	public void setControl(byte control) {
		this.control = control;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Packs data into a frame ready to be send using UART.
	 * 
	 * @return the packed frame
	 */
	public byte[] pack() {
		// Order matters: the data is randomized first, the CRC covers control plus randomized
		// data, and stuffing comes last, so that only the stuffed bytes on the wire avoid reserved
		// values.
		byte[] randomizedData = null;
		byte[] controlData, result2;
		
		//1) Randomize the data portion of the frame
		if (data != null)
			randomizedData = randomize(data, 0, data.length);
		
		//2) Calculate the CRC16 checksum
		//2.1 Combine both the control byte and the randomized data to one array
		if (randomizedData != null) {
			controlData = new byte[randomizedData.length + 1];
			controlData[0] = control;
			System.arraycopy(randomizedData, 0, controlData, 1, randomizedData.length);
			randomizedData = null;
		} else {
			controlData = new byte[1];
			controlData[0] = control;
		}
		//3) Calculate crc16
		short crc = crc16CCITT(controlData, 0, controlData.length);
		byte[] crcBytes = new byte[2];
		// The CRC goes high byte first; unpack reads it back in the same order.
		crcBytes[0] = (byte)((crc >> 8) & 0xFF);
		crcBytes[1] = (byte)(crc & 0xFF);
		//2.2. Byte stuffing section
		byte[] stuffedControlData = stuffing(controlData);
		byte[] stuffedCrc = stuffing(crcBytes);
		byte[] result = new byte[stuffedControlData.length + stuffedCrc.length + 1];
		
		System.arraycopy(stuffedControlData, 0, result, 0, stuffedControlData.length);
		System.arraycopy(stuffedCrc, 0, result, stuffedControlData.length, stuffedCrc.length);
		result[result.length - 1] = FLAG;
		// Only a first byte that equals 0xC0 after stuffing gets the CANCEL prefix; the receiver
		// drops everything up to and including the last CANCEL.
		if (result[0] == (byte)0xC0) {
			// A frame starting with 0xC0 is prefixed with a CANCEL byte
			result2 = new byte[result.length + 1];
			result2[0] = CANCEL;
			System.arraycopy(result, 0, result2, 1, result.length);
			result = result2;
		}
		return result;
	}

	/**
	 * Unpacks data received using UART into an AshFrame object
	 * 
	 * @return the unpacked frame, or null if there is no input
	 * @throws IOException 
	 */
	public static AshFrame unpack(byte[] src, int offset, int length, Log log) throws IOException {
		// With no input there is no frame; null tells the caller so without treating it as an
		// error.
		if (src == null || length < 1)
			return null;
		//1) Remove all bytes that are to be ignored
		byte[] cleanArray = removeUnusedCharacters(src, offset, length);
		byte[] unstuffedArray = null;
		// The clean array must be at least 3 bytes long - 1 control byte and 2 CRC bytes
		if (cleanArray == null || cleanArray.length < 3)
			throw new IOException("Could not parse ash frame, too few characters");
		try {
			//2) Unstuffing
			unstuffedArray = unstuffing(cleanArray, 0, cleanArray.length);
		} catch (Throwable e) {
			// Mask 0x88 keeps bits 7 and 3; a value of 0x08 marks the frames that may arrive
			// damaged, and for those only the first byte is kept.
			if ((cleanArray[0] & 0x88) != 0x08)
				// Not a retransmission, we can't correct the error
				throw new IOException("Unpack error: " + e.getMessage());
			else {
				// This is a retransmission, it is possible to have error and we can only pass the control byte	
				log.error("Unpack error in retransmission, only control bytes is passed", e);
				return new AshFrame(cleanArray[0], null);
			}
		}
		// At least one control byte and two CRC bytes must remain; an empty data part gives a
		// frame with null data.
		if (unstuffedArray == null || unstuffedArray.length < 3)
			throw new IOException("Could not parse ash frame after unstuffing, too few characters"); 
		// Frames with bits 7 and 3 equal to 0 and 1 skip the CRC check entirely.
		if ((unstuffedArray[0] & 0x88) != 0x08)
		{
			//3) Check CRC
			short crcCalc = crc16CCITT(unstuffedArray, 0, unstuffedArray.length - 2);
			short crcIn = (short)( ((unstuffedArray[unstuffedArray.length - 2] & 0xff) << 8)
					+ (unstuffedArray[unstuffedArray.length - 1] & 0xff));

			if (crcCalc != crcIn)
				throw new IOException("CRC16CCITT error, received: 0x" + Integer.toHexString(crcIn & 0xFFFF) + 
					" expected: 0x" + Integer.toHexString(crcCalc & 0xFFFF));
		}
		byte[] result = null;
		
		//4) Randomize data if there is any
		if (unstuffedArray[0] == (byte)0xC1) {
			result = new byte[unstuffedArray.length - 3];
			System.arraycopy(unstuffedArray, 1, result, 0, unstuffedArray.length - 3);
			return new AshFrame((byte)0xC1, result);
		} else {
			// Randomizing is its own inverse, since the same sequence is XORed again; the two
			// trailing CRC bytes are left out.
			byte[] normal = randomize(unstuffedArray, 1, unstuffedArray.length - 3);
			return new AshFrame(unstuffedArray[0], normal);
		}
	}

	/**
	 * Calculates a CRC16 of a byte array. The sent CRC is CRC-16/CCITT-FALSE
	 * 
	 * @param data		Bytes on which the CRC is calculated
	 * @param offset	Start offset of the byte array
	 * @param length	Length of the portion that is used for CRC calculations
	 * @return the CRC value
	 */
	private static short crc16CCITT(byte[] data, int offset, int length) {
		int i;
		boolean bit;
		boolean c15;
		// The register starts at 0xFFFF and uses polynomial 0x1021, matching CRC-16/CCITT-FALSE;
		// the input is taken most significant bit first.
		short crc = (short)0xFFFF;
		int polynomial = 0x1021; /* generator polynomial */
		for (int j = offset; j < offset + length; j++) {
			byte b = data[j];
			for (i = 0; i < 8; i++) {
				bit = ((b >> (7 - i) & 1) == 1);
				c15 = ((crc >> 15 & 1) == 1);
				crc <<= 1;
				if (c15 ^ bit)
					crc ^= polynomial;
			}
		}
		crc &= 0xffff;
		return crc;
	}
	
	/**
	 * Randomize by applying a Pseudo Random Sequence (PRS)
	 * to an array of bytes as is specified in the ASH Protocol Specification
	 * 
	 * @param src	Original data
	 * @param offset	Start offset in the original data
	 * @param length	Number of bytes to randomize
	 * @return the randomized bytes, or null if there is nothing to randomize
	 */
	private static byte[] randomize(byte[] src, int offset, int length) {
		// Empty input gives null rather than an empty array, and pack relies on that to build a
		// control-only frame.
		if (src == null || length == 0)
			return null;
		byte[] result = new byte[length];
		// The sequence starts at 0x42 for every call; each step shifts right and XORs in 0xB8 when
		// the bit shifted out was 1. Example: 0x42 becomes 0x21, then 0x21 becomes 0x10 ^ 0xB8 =
		// 0xA8.
		byte random = (byte)0x42;

		for (int i = 0; i < length; i++) {
	          result[i] = (byte)(random ^ src[offset + i]);
	          if ((random & 0x01) == 1) {
	            random = (byte)((random >> 1) & 0x7F);
	            random ^= 0xB8;
	          } else {
	            random = (byte)((random >> 1) & 0x7F);
	          }
	        }
		return result;
	}
	
	/**
	 * Stuffs a byte array as is specified in the ASH Protocol specification
	 * 
	 * @param src	Original byte array
	 * @return the stuffed array
	 */
	private static byte[] stuffing(byte[] src) {
		
		List list = new ArrayList(1);
		//Loop to find positions of the characters
		for (int i = 0; i < src.length; i++) {
			for (int j = 0; j < RESERVED_CHARACTERS.length; j++) {
				if (src[i] == RESERVED_CHARACTERS[j]) {
					// Positions are recorded in ascending order; the copy loop below depends on
					// that order.
					list.add(new Integer(i));
					break;
				}
			}
		}
		byte[] result;
		if (list.size() > 0)
		{
			result = new byte[src.length + list.size()];
			int lastPositionSrc = 0;
			int lastPositionDest = 0;
			Iterator it = list.iterator();
			//Loop to construct the stuffed array
			while (it.hasNext()) {
				int position = ((Integer)it.next()).intValue();
				System.arraycopy(src, lastPositionSrc, result, lastPositionDest, position - lastPositionSrc);
				lastPositionDest = lastPositionDest + position - lastPositionSrc;
				lastPositionSrc = position + 1;
				result[lastPositionDest++] = (byte)0x7D;
				result[lastPositionDest++] = (byte)(src[position] ^ (byte)0x20);
			}
			System.arraycopy(src, lastPositionSrc, result, lastPositionDest, src.length - lastPositionSrc);
		} else
			result = src;
		return result;
	}
	
	/**
	 * Unstuff a byte array, as is described in the ASH Protocol Specification
	 * 
	 * @param src 	The original frame without the flag bytes
	 * @param offset	Offset position to start extracting and unstuffing
	 * @param length	The length of the data that will be unstuffed
	 * @return		The unstuffed frame data
	 */
	private static byte[] unstuffing(byte[] src, int offset, int length) {
		
		List list = new ArrayList(1);
		for (int i = 0; i < length; i++) {
			// The byte after an escape is skipped so that an escaped 0x7D is not taken for another
			// escape.
			if (src[i + offset] == 0x7d) {
				list.add(new Integer(i + offset));
				i++;
			}
		}
		byte[] result = new byte[length - list.size()];
		if (list.size() > 0) {
			int lastPositionSrc = 0;
			int lastPositionDest = 0;
			Iterator it = list.iterator();
			//Loop to construct the unstuffed array
			while (it.hasNext()) {
				int position = ((Integer)it.next()).intValue();
				int len = position - lastPositionSrc - offset;
				System.arraycopy(src, lastPositionSrc + offset, result, lastPositionDest, len);
				// Each escaped byte is un-XORed at the start of the following chunk. The first
				// chunk has nothing to fix unless the frame began with an escape, and the last is
				// fixed after the loop.
				if (lastPositionSrc > 0)
					result[lastPositionDest] ^= (byte)0x20;
				lastPositionDest += len;
				lastPositionSrc = position + 1 - offset;
			}
			System.arraycopy(src, lastPositionSrc + offset, result, lastPositionDest, length - lastPositionSrc);
			result[lastPositionDest] ^= (byte)0x20;
		}
		else {
			result = new byte[length];
			System.arraycopy(src, offset, result, 0, length);
		}
		return result;
	}
	
	/**
	 * Removes unused characters from an array
	 * 
	 * @param src	The original array
	 * @param offset Position in the source array to start cleaning
	 * @param length Length to clean - forward
	 * @return the cleaned array, or null if nothing is left
	 */
	private static byte[] removeUnusedCharacters(byte[] src, int offset, int length) {
		if (src == null || length < 1)
			return null;
		//Just in case there was a CANCEL byte received in the middle of the data drop everything received so far
		for (int i = length - 1; i >= 0; i--) {
			if (src[i + offset] == 0x1A) { //CANCEL byte
				offset += i;
				length -= i;
				break;
			}
		}
		//Remove all bytes that are to be ignored
		byte[] result = null;
		List list = new ArrayList(2);
		for (int i = offset; i < offset + length; i++) {
			// ESCAPE is kept here because unstuffing needs it. SUBSTITUTE is not removed.
			switch (src[i]) {
				case 0x11:	//XON
				case 0x13:	//XOFF
				case 0x1A:	//CANCEL
				case 0x7E:	//FLAG
					list.add(new Integer(i));
			}
		}
		if (list.size() > 0)
		{
			result = new byte[length - list.size()];
			int destIndex = 0;
			int srcIndex = offset;
			Iterator it = list.iterator();
			int curSrcIndex;
			int lenToCopy;
			while (it.hasNext()) {
				curSrcIndex = ((Integer)it.next()).intValue();
				lenToCopy = curSrcIndex - srcIndex;
				if (lenToCopy > 0)
				{
					System.arraycopy(src, srcIndex, result, destIndex, lenToCopy);
					destIndex += lenToCopy;
				}
				srcIndex = curSrcIndex + 1;
			}
			if (srcIndex < offset + length)
				System.arraycopy(src, srcIndex, result, destIndex, offset + length - srcIndex);
		}
		else
		{
			result = new byte[length];
			System.arraycopy(src, offset, result, 0, length);
		}
		// An input made only of ignored bytes gives null, which unpack reports as too few
		// characters.
		if (result.length > 0)
			return result;
		else 
			return null;
	}
}
