package com.zalnoren.mbs.impl.services.zwave.serialapi;

import com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.BitSet;

/**
 * Parsed reply to the init-data request, control command 0x02.
 */
@LogSource
public class InitData {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(InitData.class);  

	/**
	 * Expected number of device bit mask bytes; other lengths are only logged, not rejected.
	 */
	private static final int DEVICE_BITMASK_LENGHT = 0x1D;
	
	/**
	 * Z-Wave Serial API Version
	 */
	public final int zwaveSerialApiVersion;
	
	/**
	 * Z-Wave chip version
	 */
	public final int chipVersion;
	
	/**
	 * Is the device controller? true is a controller and false is device.
	 */
	public final boolean isController;
	
	/**
	 * Is the timer functionality supported?
	 */
	public final boolean isTimerSupported;
	
	/**
	 * Is the device primary controller?
	 */
	public final boolean isPrimary;
	
	public final byte [] frame;
	
	/**
	 * Bit mask for available network devices. 
	 * This bit mask is valid only if <i>isController</i> is true.
	 */
	public final BitSet deviceMask;
	
	public InitData(ZWaveDataFrame dataFrame) throws IOException {
		if(dataFrame == null ||dataFrame.getCtrlCommand() != 0x02) {
			throw new IOException("Unexpected responce received from controller!");
		}
		
		if(logger.enabled) logger.trace_debug_new("InitData.java", 49, 0, "Create InitData from frame %s ", new Object[]{dataFrame});
		
		byte[] frame  = dataFrame.getPayload();
		this.zwaveSerialApiVersion = frame[0] & 0xff;
		// The controller and primary flag tests read a cleared bit as true, so flag bit 0 equal to 0 means
		// controller.
		this.isController = (frame[1] & 0x01) == 0x00;
		this.isTimerSupported =(frame[1] & 0x02) != 0x00;
		this.isPrimary = (frame[1] & 0x04) == 0x00;
		// Chip version comes from the last two payload bytes, big-endian: 0x01 then 0x02 gives
		// 258.
		int chipVersion = frame[frame.length-1] & 0xff;
		chipVersion = chipVersion | (frame[frame.length-2] & 0xff) << 8;
		this.chipVersion = chipVersion;
		this.frame = frame;
				
		if(this.isController) {
			//It is controller so it must have device bit mask
			int len = frame[2] & 0xff;
			if(len != DEVICE_BITMASK_LENGHT) {
				//The length of the bit mask is unexpected!
				
				logger.trace_warning_new("InitData.java", 64, 0, "The received device bit mask length %d is different from expected %d ", new Object[]{Integer.valueOf(len), Integer.valueOf(DEVICE_BITMASK_LENGHT)});
			}

			// Get the bit mask for all available devices.
			// Start with index 3! the first two bytes are version and flags and the third is the bit mask length!
			this.deviceMask = Util.byteArrayToBitSet(frame, 3, frame.length - 2, 1);
			
			logger.trace_info_new("InitData.java", 70, 0, "Parsed available devices %s ", new Object[]{deviceMask});
		} else {
			// Non-controllers have no device mask, so callers must expect null here and in
			// toString.
			this.deviceMask = null;
		}
	}
	
	
	@Override
	public String toString(){
		return String.valueOf(deviceMask);
	}
}
