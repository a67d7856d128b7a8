/*
 * Holds constants for Z/IP packet encapsulation and declares no methods. They cover the class
 * identifier 0x23 and packet command 2, single-bit flag masks, 7-bit masks for node ids and option
 * types, header extension option values, and a numbered set 0x00-0x08. A flag is tested as (b &
 * MASK) != 0; for example, 0x90 & ACK_REQUEST_MASK is nonzero.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCZip extends ZWaveCommandClass {
    int COMMAND_CLASS_ZIP = 0x23;

    int COMMAND_ZIP_PACKET = 2;
    int ACK_REQUEST_MASK = 0x80;
    int ACK_RESPONSE_MASK = 0x40;
    int NACK_RESPONSE_MASK = 0x20;
    int WAITING_MASK = 0x10;
    int QUEUE_FULL_MASK = 0x08;
    int OPTION_ERROR_MASK = 0x04;

	int HEADER_INCLUDED_MASK = 0x80;
	int ZWAVE_CMD_INCLUDED_MASK = 0x40;
	int MORE_INFO_MASK = 0x20;
	int SECURE_ORIGIN_MASK = 0x10;
	/**
	 * The 7-bit masks keep the low bits, so 0x85 gives 5, and bit 7 is left for the flag beside
	 * it.
	 */
	int SOURCE_MASK = 0x7F;

	int BIT_ADDRESS_MASK = 0x80;
	int DESTINATION_MASK = 0x7F;

	int OPTION_TYPE_MASK = 0x7F;
	int HEADER_EXTENSION_LENGTH = 1;
	int IS_CRITICAL_MASK = 0x80;
	int EXPECTED_DELAY_VALUE = 0x01;
	int INSTALLATION_MAINTEN_GET_VALUE = 0x02;
	int INSTALLATION_MAINTEN_REPORT_VALUE = 0x03;
	int ENCAPSULATION_FORMAT_INFO_VALUE = 0x04;
	int ZWAVE_MULTICAST_ADDRESSING_VALUE = 0x05;

	int ROUTE_CHANGED = 0x00;
	int TRANSMISSION_TIME = 0x01;
	int LAST_WORKING_ROUTE = 0x02;
	int RSSI = 0x03;
	int ACK_CHANNEL = 0x04;
	int TRANSMIT_CHANNEL = 0x05;
	int ROUTING_SCHEME = 0x06;
	int ROUTING_ATTEMPTS = 0x07;
	int LAST_FAILED_LINK = 0x08;
}
