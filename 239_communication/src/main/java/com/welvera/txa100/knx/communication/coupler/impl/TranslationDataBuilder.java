/*
 * Fluent builder that packs translation settings into a fixed 12-byte array. Each with-method
 * stores one value and returns the builder for chaining. build() reads all of them in one pass and
 * leaves zero bytes wherever a value was never set. Layout: byte 0 mode, byte 1 serial-number
 * flag, bytes 2–7 serial number, 8–9 RF address, 10–11 TP address.
 */
package com.welvera.txa100.knx.communication.coupler.impl;

import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.knx.communication.coupler.TranslationModeEnum;

import java.nio.ByteBuffer;

public class TranslationDataBuilder {
	private TranslationModeEnum translationMode;
	private boolean useCouplerSN;
	private SerialNumber serialNumber;
	private GroupAddress rfAddress;
	private GroupAddress tpAddress;
	
	public TranslationDataBuilder withTranslationMode(TranslationModeEnum mode) {
		this.translationMode = mode;
		return this;
	}

	public TranslationDataBuilder withUseCouplerSN(boolean useCouplerSN) {
		this.useCouplerSN = useCouplerSN;
		return this;
	}
	
	public TranslationDataBuilder withSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}
	public TranslationDataBuilder withRfAddress(GroupAddress rfAddress) {
		this.rfAddress = rfAddress;
		return this;
	}
	public TranslationDataBuilder withTpAddress(GroupAddress tpAddress) {
		this.tpAddress = tpAddress;
		return this;
	}

	public byte[] build() {
		byte[] data = new byte[12];
		if(translationMode != null) data[0] = translationMode.getValue();
		// The flag is inverted: true writes 0, while false, which is also the default when never
		// set, writes 1.
		data[1] = useCouplerSN ? (byte)0 : (byte)1;
		if(serialNumber != null) {
			System.arraycopy(serialNumber.getBytes(), 0, data, 2, 6);
		}
		if(rfAddress != null){
			// The int is written big-endian into four bytes and only the low two are kept, so
			// 0x00001A05 gives 0x1A, 0x05 and any higher bits are dropped.
			byte[] byteArray = ByteBuffer.allocate(4).putInt(rfAddress.getAddress()).array();
			System.arraycopy(byteArray, 2, data, 8, 2);
		}
		if(tpAddress != null){
			byte[] byteArray = ByteBuffer.allocate(4).putInt(tpAddress.getAddress()).array();
			System.arraycopy(byteArray, 2, data, 10, 2);
		}
		return data;
		
	}
}
