package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * Application layer class allowing to use services which are based on multicast communication.
 * <p>
 * Allows to construct and interpret the APDU.
 * 
 */
public final class MulticastService {

	/**
	 * Private constructor to prevent instantiation
	 */
	private MulticastService() {
		super();
	}

	/**
	 * Creates telegram to read the value of the given group.
	 * 
	 * @param group
	 * @param priority
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_GroupValue_Read(int group, int priority, boolean ack) {
		L_Data_cEMI frame = new L_Data_cEMI(17);
		// The read uses APCI 0 with short data 0. The write overloads reuse this frame and replace
		// the APCI and data.
		frame.setAPCI(0);
		frame.setDestination(group);
		frame.setDAF(true);
		frame.setPriority(priority);
		frame.setAckRequested(ack);
		frame.setDataShort(0x00);
		return frame;
	}

	/**
	 * Creates telegram to write the given short value to the group.
	 * 
	 * @param group
	 * @param priority
	 * @param data
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_GroupValue_Write(int group, int priority, int data, boolean ack) {
		// Building from the read frame keeps destination, DAF, priority and ack identical. Only
		// the APCI and payload change.
		L_Data_cEMI frame = A_GroupValue_Read(group, priority, ack);
		frame.setAPCI(128);
		frame.setDataShort(data);
		return frame;
	}

	/**
	 * Creates telegram to write the given data to the group.
	 * 
	 * @param group
	 * @param priority
	 * @param data
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_GroupValue_Write(int group, int priority, byte[] data, boolean ack) {
		L_Data_cEMI frame = A_GroupValue_Read(group, priority, ack);
		frame.setAPCI(128);
		// Unlike the int overload, the value is carried as long data.
		frame.setDataLong(data);
		return frame;
	}

}
