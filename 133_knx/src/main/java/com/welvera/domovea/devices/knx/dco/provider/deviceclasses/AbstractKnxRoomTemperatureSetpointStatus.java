/*
 * Decodes an eight-byte KNX status into four room temperature setpoints (comfort, standby,
 * economy, protection) and publishes them. Each update of the dp_status datapoint is decoded in
 * one of two ways, chosen by the atcFloatMode flag. That flag defaults to true and can be switched
 * with setATCFloatMode. The decoded array replaces the stored one and is reported with
 * firePropertyChanged under the property name roomTemperatureSetpointValues.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.RoomTemperatureSetpointStatus;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.dpt.DPT2ByteFloatValue;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * <p>
 * An abstract KNX room temperature setpoint status (8 bytes, DPT-29).
 * </p>
 */
public abstract class AbstractKnxRoomTemperatureSetpointStatus extends AbstractKnxDeviceClassExtended implements RoomTemperatureSetpointStatus {

	@KnxDatapoint(description = "KNX status datapoint %s for 'room temperature set point 8 bytes'", types = { "DPT-29", "DPST-213-100" }, flags = "CRT")
	public static final String DP_VALUE_STATUS = "dp_status";

	private static final float DIVISOR = 50f;

	/**
	 * Holds four zeros until the first status update arrives. Each update replaces the whole array
	 * instead of writing into it.
	 */
	private float[] values = new float[4];

	/**
	 * Read on every update, so switching it changes only how later updates are decoded. Values
	 * already stored are not recomputed.
	 */
	private boolean atcFloatMode = true;

	/** Constructor. */
	public AbstractKnxRoomTemperatureSetpointStatus(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	public float[] getRoomTemperatureSetpointValues() {
		logMethodCall("getRoomTemperatureSetpointValues");
		return this.values;
	}

	public void setATCFloatMode(boolean atcFloatMode) {
		this.atcFloatMode = atcFloatMode;
	}

	public boolean isAtcFloatMode() {
		return atcFloatMode;
	}

	@Override
	protected void handleDatapointUpdated(String datapointId, Datapoint datapoint, long changeTimestamp) {
		switch (datapointId) {
		case DP_VALUE_STATUS:
			// Both decoders read the PDU in fixed pairs up to index 7, so it must hold at least
			// eight bytes or an ArrayIndexOutOfBoundsException follows.
			byte[] pduData = datapoint.getDPT().getPDU();
			if (atcFloatMode) {
				values = calculateValuesInAtcFloatMode(pduData);
			} else {
				values = calculateValuesInKnxStandardMode(pduData);
			}
			firePropertyChanged(datapoint, "roomTemperatureSetpointValues", values);
			break;
		default:
			logUnhandledDatapoint(datapoint);
		}
	}

	// Each setpoint is encoded as a 2-byte KNX float.
	private float[] calculateValuesInAtcFloatMode(byte[] pduData) {
		// Bytes are taken pairwise in order: 0-1 comfort, 2-3 standby, 4-5 economy, 6-7
		// protection.
		try {
			float comfortTemperatureSetpoint = new DPT2ByteFloatValue(new byte[] { pduData[0], pduData[1] }).getValue();
			float standbyTemperatureSetpoint = new DPT2ByteFloatValue(new byte[] { pduData[2], pduData[3] }).getValue();
			float economyTemperatureSetpoint = new DPT2ByteFloatValue(new byte[] { pduData[4], pduData[5] }).getValue();
			float protectionTemperatureSetpoint = new DPT2ByteFloatValue(new byte[] { pduData[6], pduData[7] }).getValue();
			return new float[] { comfortTemperatureSetpoint, standbyTemperatureSetpoint, economyTemperatureSetpoint, protectionTemperatureSetpoint };
		} catch (DPTException e) {
			logger.error("Impossible to decode pduData {}", pduData, e);
			return new float[4];
		}
	}

	// KNX standard mode: each setpoint is a 2-byte unsigned value with a divisor of 50.
	private float[] calculateValuesInKnxStandardMode(byte[] pduData) {
		// The shift sign-extends the high byte, and the & 0xffff mask cuts the result back to 16
		// bits so it reads as unsigned. For example, bytes 0x04 and 0x4C give 0x044C = 1100, and
		// 1100 / 50 = 22.0.
		int comfortTemperatureSetpoint = (pduData[0] << 8 | (pduData[1] & 0xff)) & 0xffff;
		int standbyTemperatureSetpoint = (pduData[2] << 8 | (pduData[3] & 0xff)) & 0xffff;
		int economyTemperatureSetpoint = (pduData[4] << 8 | (pduData[5] & 0xff)) & 0xffff;
		int protectionTemperatureSetpoint = (pduData[6] << 8 | (pduData[7] & 0xff)) & 0xffff;
		return new float[] { comfortTemperatureSetpoint / DIVISOR, standbyTemperatureSetpoint / DIVISOR, economyTemperatureSetpoint / DIVISOR, protectionTemperatureSetpoint / DIVISOR };
	}
}
