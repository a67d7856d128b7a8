/*
 * Turns a 10-bit APCI value taken from a frame into a readable service name. Two static tables are
 * filled once when the class loads. One is keyed by exact 10-bit codes, the other by codes whose
 * low six bits are zero, because those services carry data in those bits. asString tries the exact
 * table first, then the masked one, and otherwise falls back to hex text. The class holds no
 * state.
 */
package com.zalnoren.mbs.services.knx.cemi;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the KNX application layer services (APCI codes).
 */
public final class APCI {

	/** Codes whose low 6 bits carry data: named by their upper 4 bits. */
	private static final Map<Integer, String> SHORT = new HashMap<Integer, String>();

	/** Codes of 10 bits (upper bits 0x2C0 and 0x3C0). */
	private static final Map<Integer, String> LONG = new HashMap<Integer, String>();

	static {
		// Keys here keep their low six bits clear, since asString masks the input with 0x3C0
		// before looking them up.
		SHORT.put(0x000, "A_GroupValue_Read");
		SHORT.put(0x040, "A_GroupValue_Response");
		SHORT.put(0x080, "A_GroupValue_Write");
		SHORT.put(0x0C0, "A_IndividualAddress_Write");
		SHORT.put(0x100, "A_IndividualAddress_Read");
		SHORT.put(0x140, "A_IndividualAddress_Response");
		SHORT.put(0x180, "A_ADC_Read");
		SHORT.put(0x1C0, "A_ADC_Response");
		SHORT.put(0x200, "A_Memory_Read");
		SHORT.put(0x240, "A_Memory_Response");
		SHORT.put(0x280, "A_Memory_Write");
		SHORT.put(0x300, "A_DeviceDescriptor_Read");
		SHORT.put(0x340, "A_DeviceDescriptor_Response");
		SHORT.put(0x380, "A_Restart");
		// Exact codes win over the masked lookup, so 0x1C8 gets its own name even though 0x1C8 &
		// 0x3C0 gives 0x1C0, the A_ADC_Response key.
		LONG.put(0x1C8, "A_SystemNetworkParameter_Read");
		LONG.put(0x1C9, "A_SystemNetworkParameter_Response");
		LONG.put(0x2C0, "A_UserMemory_Read");
		LONG.put(0x2C1, "A_UserMemory_Response");
		LONG.put(0x2C2, "A_UserMemory_Write");
		LONG.put(0x2C5, "A_UserManufacturerInfo_Read");
		LONG.put(0x2C6, "A_UserManufacturerInfo_Response");
		LONG.put(0x2C7, "A_FunctionPropertyCommand");
		LONG.put(0x2C8, "A_FunctionPropertyState_Read");
		LONG.put(0x2C9, "A_FunctionPropertyState_Response");
		LONG.put(0x3D0, "A_MemoryBit_Write");
		LONG.put(0x3D1, "A_Authorize_Request");
		LONG.put(0x3D2, "A_Authorize_Response");
		LONG.put(0x3D3, "A_Key_Write");
		LONG.put(0x3D4, "A_Key_Response");
		LONG.put(0x3D5, "A_PropertyValue_Read");
		LONG.put(0x3D6, "A_PropertyValue_Response");
		LONG.put(0x3D7, "A_PropertyValue_Write");
		LONG.put(0x3D8, "A_PropertyDescription_Read");
		LONG.put(0x3D9, "A_PropertyDescription_Response");
		LONG.put(0x3DA, "A_NetworkParameter_Read");
		LONG.put(0x3DB, "A_NetworkParameter_Response");
		LONG.put(0x3DC, "A_IndividualAddressSerialNumber_Read");
		LONG.put(0x3DD, "A_IndividualAddressSerialNumber_Response");
		LONG.put(0x3DE, "A_IndividualAddressSerialNumber_Write");
		LONG.put(0x3E0, "A_DomainAddress_Write");
		LONG.put(0x3E1, "A_DomainAddress_Read");
		LONG.put(0x3E2, "A_DomainAddress_Response");
		LONG.put(0x3E3, "A_DomainAddressSelective_Read");
		LONG.put(0x3E4, "A_NetworkParameter_Write");
		LONG.put(0x3EC, "A_DomainAddressSerialNumber_Read");
		LONG.put(0x3ED, "A_DomainAddressSerialNumber_Response");
		LONG.put(0x3EE, "A_DomainAddressSerialNumber_Write");
	}

	private APCI() {
	}

	/**
	 * @param apci the 10 bit APCI of a frame (data bits included)
	 * @return the service name, or the code in hex when it is unknown
	 */
	public static String asString(int apci) {
		String name = LONG.get(apci);
		if (name == null) {
			// Data bits are dropped here: a group write carrying 0x15 is 0x095, and 0x095 & 0x3C0
			// = 0x080, which is A_GroupValue_Write.
			name = SHORT.get(apci & 0x3C0);
		}
		// Unknown codes print as at least three hex digits, so 0x3FF gives APCI_0x3FF.
		return name != null ? name : String.format("APCI_0x%03X", apci);
	}
}
