package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

import org.osgi.annotation.versioning.ProviderType;

/**
 *  The Cyclic Redundancy Check (16 bits) encapsulation Command Class is used to transport a 16 bit
 *  CRC code in addition to the encapsulated payload.
 *
 */
@ProviderType
public interface CCCRC16Encap extends ZWaveCommandClass{

	/**
	 * CRC16 Encapsulation Command Class ID
	 */
	static final int COMMAND_CLASS_CRC_16_ENCAP = 0x56;

	/*
	 * The command IDs 
	 */
	static final int CRC_16_ENCAP = 0x01;
	
	/*
	 * Constants
	 */
	/**
	 * A CRC-16 checksum
	 */
	static final int CRC16_CCITT_INIT_VALUE = 0x1D0F; //the same as the initial seed value
	/**
	 * The CCITT polynomial, used with the seed 0x1D0F, not the common 0xFFFF seed.
	 */
	static final int CRC16_CCITT_POLY_VALUE = 0x1021;
	
	/**
	 * Send a message to a node with CRC16 encapsulation of the command
	 * @param cls - command class legacy id
	 * @param command - command id
	 * @param commandValue - command value
	 * @throws java.io.IOException
	 */
	public void encapsulateAndSend(int cls, int command, byte[] commandValue, ZWaveMessage[] callback)throws java.io.IOException;
}
