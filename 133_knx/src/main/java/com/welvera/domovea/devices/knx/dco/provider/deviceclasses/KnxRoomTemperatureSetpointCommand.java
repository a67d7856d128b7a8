package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.RoomTemperatureSetpointCommand;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.dpt.DPT2ByteFloatValue;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTTempRoomSetpSet;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * Device class that only writes the four room temperature setpoints as one 8-byte value; it never
 * reads a datapoint back.
 */
public class KnxRoomTemperatureSetpointCommand extends AbstractKnxDeviceClassExtended implements RoomTemperatureSetpointCommand {

	@KnxDatapoint(
			description = "KNX command datapoint %s for 'room temperature set point 8 bytes'", 
			types = { "DPT-29", "DPST-213-100" }, 
			flags = "CWTU") 
	public static final String DP_VALUE_COMMAND = "dp_command";

	/**
	 * Scale for the unsigned 16-bit mode: one unit is 1/50 degree, so 21.5 degrees becomes 1075.
	 */
	private static final float MULTIPLICATOR = 50.0f;
	/**
	 * Float mode is the default until setATCFloatMode(false) is called.
	 */
	private boolean atcFloatMode = true; //If false then ATC unsigned 16-bit mode (No float)
	
	
	public KnxRoomTemperatureSetpointCommand(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints,
			KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	/* (non-Javadoc)
	 * Set the mode used to calculate the temperatures send on KNX bus.
	 * @see com.welvera.domovea.devices.dco.RoomTemperatureSetpointCommand#setATCFloatMode(boolean)
	 */
	
	public void setATCFloatMode(boolean atcFloatMode) {
		this.atcFloatMode = atcFloatMode;
	}
	
	/* (non-Javadoc)
	 * Return the mode used to calculate the temperatures send on KNX bus.
	 * @see com.welvera.domovea.devices.dco.RoomTemperatureSetpointCommand#isAtcFloatMode()
	 */

	public boolean isAtcFloatMode() {
		return atcFloatMode;
	}
	
	/**
	 * Packs the first 8 bytes big-endian into a long, so byte 0 ends up as the most significant
	 * byte. The array must hold at least 8 bytes or this throws ArrayIndexOutOfBoundsException.
	 */
	private long pduToLong (byte[] dptPdu){
		
		long dpValue = 0;
		
		for (int i = 0; i<8; i++){
			
			dpValue = dpValue << 8;
			dpValue |= (dptPdu[i] & 0xFF);
			
		}
		
		return dpValue;
	}
	
	/**
	 * Send the setpoint temperatures to the thermostat
	 * 
	 * @param temperatureSetpoint
	 *           The array containing the setpoint temperatures. 
	 *           The array must contain in that order the comfort temperature, standby temperature, economy temperature and building protection temperature.
	 *           Temperature are expressed in degree Celsius.
	 */
	public void setTemperatureSetpoints(float[] temperatureSetpoint) {
		// The array needs at least four entries, in the order comfort, standby, economy, building
		// protection; a shorter array throws ArrayIndexOutOfBoundsException.
		logMethodCall("setValue({})", new Object[] { temperatureSetpoint });
		
		try {
			
			byte[] dptPdu;
			
			if(atcFloatMode) {
				
				// Each setpoint takes two bytes, comfort first, so the PDU order matches the order
				// of the array.
				dptPdu = new byte[8];
				DPT2ByteFloatValue dpt = new DPT2ByteFloatValue(new byte[2]);
				
				dpt.setValue(temperatureSetpoint[0]);
				dptPdu[0] = dpt.getPDU()[0];
				dptPdu[1] = dpt.getPDU()[1];
				dpt.setValue(temperatureSetpoint[1]);
				dptPdu[2] = dpt.getPDU()[0];
				dptPdu[3] = dpt.getPDU()[1];
				dpt.setValue(temperatureSetpoint[2]);
				dptPdu[4] = dpt.getPDU()[0];
				dptPdu[5] = dpt.getPDU()[1];
				dpt.setValue(temperatureSetpoint[3]);
				dptPdu[6] = dpt.getPDU()[0];
				dptPdu[7] = dpt.getPDU()[1];
				
			} else {
			
				// Internal HDM api use 1/50 degree unit = 0.02 degree Celsius. We must scale from the float value.
				DPTTempRoomSetpSet setpointValue = new DPTTempRoomSetpSet(new byte[8]);
				// The cast truncates toward zero, so 21.51 degrees times 50 gives 1075.5 and is
				// sent as 1075.
				setpointValue.setTempSetpComf((int) (temperatureSetpoint[0] * MULTIPLICATOR));
				setpointValue.setTempSetpStdby((int) (temperatureSetpoint[1] * MULTIPLICATOR));
				setpointValue.setTempSetpEco((int) (temperatureSetpoint[2] * MULTIPLICATOR));
				setpointValue.setTempSetpBProt((int) (temperatureSetpoint[3] * MULTIPLICATOR));
				
				dptPdu = setpointValue.getPDU();
				
			}
			// The whole PDU goes out as a single long on the one command datapoint.
			long dpValue = pduToLong(dptPdu);
			writeToKnx(DP_VALUE_COMMAND, dpValue);
			
		} catch (DPTException e) {
			throw new IllegalStateException("Internal Error : Impossible to create DPTTempRoomSetpSet", e);
		}

	}
	/**
	 * Nothing is read back, so any update is silently ignored here.
	 */
	@Override
	protected void handleDatapointUpdated(String name, Datapoint dp, long updateTime) {
		// No datapoint is upadated on this datacapsulation
	}
	

}
