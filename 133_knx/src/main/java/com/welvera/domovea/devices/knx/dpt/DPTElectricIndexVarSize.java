/*
 * Reads an electric energy index from a KNX PDU whose length picks the format. A 6-byte PDU is the
 * tariff form with tariff and validity bytes, a 14-byte PDU is parsed as a time slot record, and
 * other lengths of at least four bytes go to the parent's decoding.
 */
package com.welvera.domovea.devices.knx.dpt;

import com.welvera.domovea.devices.knx.dco.provider.helper.TimeSlotGeneric;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTTariffActiveEnergy;

/**
 * See {@link DPTTariffActiveEnergy}
 * Supports both DPT 4 byte and old DPT 14 byte
 */
public class DPTElectricIndexVarSize extends DPTTariffActiveEnergy {

	public DPTElectricIndexVarSize() throws DPTException {
		super(new byte[6]);
	}

	public DPTElectricIndexVarSize(final int energy, 
			final int tariff, 
			final boolean validity, 
			final boolean flagV) {
		super(energy, tariff, validity, flagV);
	}

	public int getPDUBitsLength() {
		return -1;
	}

	@Override
	public int getTariff() {
		return pduData[4] & 0xFF;
	}

	/** @return true if valid DPT_TariffActiveEnergy PDU */
	public boolean isDPTTariffActiveEnergy() {
		return pduData.length == 6;
	}
	
	public boolean areTariffAndIndexValid() {
		if(isDPTTariffActiveEnergy()) {
			// A zero sixth byte marks tariff and index as valid; a PDU of any other length is
			// reported as invalid.
			return pduData[5] == (byte)0x00;
		}
		return false;
	}
	
	@Override
	public int getActiveElectricalEnergy() {
		if(pduData.length == 14) {
			return getIndexFromByte14();
		}
		else if(pduData.length >= 4) {
			return super.getActiveElectricalEnergy();
		}
		else {
			// PDUs shorter than four bytes give 0 instead of failing.
			return 0;
		}
	}
	
	// the 14 bytes PDU is parsed as a TimeSlotGeneric
	private int getIndexFromByte14(){
		TimeSlotGeneric data = TimeSlotGeneric.parseBytes(pduData);
		Number result= data.getIndex();
		return result.intValue();
	}
	
	@Override
	public String toString() {
		if (isDPTTariffActiveEnergy()) {
			return super.toString();
		}
		// PDUs that are not the 6-byte tariff form are printed as a plain value line using the
		// decoded energy.
		StringBuilder sb;
		sb = new StringBuilder(50);
		sb.append("DPT 4 Bytes Float Value (");
		toStringCommon(sb).append("value = ").append(getActiveElectricalEnergy());
		sb.append(')');
		return sb.toString();
	}
}
