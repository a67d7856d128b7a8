/*
 * Converts between raw byte arrays and domain-address (DoA) data. parseDoAResponse splits a fixed
 * 14-byte response into an individual address, a serial number and the DoA bytes.
 * createDataForDoACommand builds a 10-byte command payload from a caller-given APCI byte, a zero
 * byte, a serial number and an individual address. Bad input in either direction is reported as a
 * KnxCouplerException with FORMAT_ERROR.
 */
package com.welvera.txa100.knx.communication.coupler.impl;

import com.google.common.primitives.Bytes;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TR131DoAUtils {

	/**
	 * Field lengths in bytes; their sum, 2 + 6 + 6 = 14, is the only response length
	 * parseDoAResponse accepts.
	 */
	private static final int IA_LENGTH = 2;
	private static final int SN_LENGTH = 6;
	private static final int DOA_LENGTH = 6;

	private TR131DoAUtils() {

	}

	/**
	 *  IndividualAddress(2) + Product Serial Number(6) + DOA (6)
	 */
	public static DoaResponse parseDoAResponse(byte[] byteResponse) throws KnxCouplerException {

		// A null array, or one of any other length such as 13 or 15 bytes, is rejected before
		// slicing, so the copyOfRange calls below never run past the end.
		if (byteResponse == null || byteResponse.length != (IA_LENGTH + SN_LENGTH + DOA_LENGTH)) {
			throw new KnxCouplerException("Bad data format for DoAResponse", KnxCommunicationExceptionCode.FORMAT_ERROR);
		}

		int startIndex = 0;
		// The offsets follow from the lengths: address at bytes 0–1, serial number at 2–7, DoA at
		// 8–13.
		IndividualAddress individualAddress = new IndividualAddress(Arrays.copyOfRange(byteResponse, startIndex, startIndex + IA_LENGTH));
		SerialNumber serialNumber = new SerialNumber(Arrays.copyOfRange(byteResponse, startIndex + IA_LENGTH, startIndex + IA_LENGTH + SN_LENGTH));
		byte[] domainAddress = Arrays.copyOfRange(byteResponse, startIndex + IA_LENGTH + SN_LENGTH, startIndex + IA_LENGTH + SN_LENGTH + DOA_LENGTH);
		return new DoaResponse(individualAddress, serialNumber, domainAddress);
	}

	public static byte[] createDataForDoACommand(byte doAAPCI, SerialNumber serialNumber, IndividualAddress individualAddress)
			throws KnxCouplerException {

		if (serialNumber == null || individualAddress == null) {
			throw new KnxCouplerException("Bad data format for createDataForDoACommand",
					KnxCommunicationExceptionCode.FORMAT_ERROR);
		}

		// Result layout: APCI, 0x00, six serial-number bytes, then two address bytes, 10 bytes in
		// all; copyOfRange pads a shorter getBytes() with zeros and drops extra bytes.
		List<Byte> byteArray = new ArrayList<>();
		// 1 PCI field
		byteArray.add(doAAPCI);
		byteArray.add((byte)0x00);
		// 6 bytes of serial number
		byteArray.addAll(Bytes.asList(Arrays.copyOfRange(serialNumber.getBytes(), 0, 6)));
		// 2 bytes of individual address
		byteArray.addAll(Bytes.asList(Arrays.copyOfRange(individualAddress.getBytes(), 0, 2)));

		return Bytes.toArray(byteArray);
	}

}
