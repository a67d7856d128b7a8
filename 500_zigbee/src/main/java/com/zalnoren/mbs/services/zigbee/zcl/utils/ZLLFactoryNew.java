package com.zalnoren.mbs.services.zigbee.zcl.utils;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpanImpl;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.mbs.services.zigbee.zcl.llprofile.LightLink;
import com.zalnoren.mbs.services.zigbee.zcl.llprofile.ZLLCommissioning;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.ref.Log;

import java.util.Random;

import org.osgi.framework.BundleContext;

/**
 * Brings a ZigBee Light Link device back to its factory new state through touchlink commissioning:
 * an inter-PAN scan request, then, once the device answers, a reset to factory new request with
 * the same inter-PAN transaction id.
 */
public class ZLLFactoryNew {

	/** Time to wait for the scan response, in ms. */
	private static final long SCAN_TIMEOUT = 5000;

	/** Cluster specific, client to server, default response disabled. */
	private static final int FRAME_CONTROL = 0x11;

	/** ZigBee information of the initiator: router, receiver on when idle. */
	private static final int ZIGBEE_INFO = 0x05;

	/** ZLL information of the initiator: address assignment and link initiator. */
	private static final int ZLL_INFO = 0x12;

	private static final byte[] BROADCAST_PAN = new byte[] {(byte) 0xFF, (byte) 0xFF};

	private static final Random RANDOM = new Random();

	private final byte[] ieeeAddress;
	private final TransmitService transmitService;
	private final Log log;

	/**
	 * @param ieeeAddress IEEE address of the device to reset
	 * @param transmitService transmit service of the device's coordinator connection
	 * @param zclMD the ZCL metadata service
	 * @param bc the bundle context
	 * @param log the caller's log
	 */
	public ZLLFactoryNew(byte[] ieeeAddress, TransmitService transmitService, ZCLMetaDataService zclMD,
			BundleContext bc, Log log) {
		this.ieeeAddress = ieeeAddress;
		this.transmitService = transmitService;
		this.log = log;
	}

	/**
	 * @param device a ZigBee device
	 * @return true if one of the device's active endpoints belongs to the Light Link profile
	 */
	public static boolean isLightLink(ZigBeeDevice device) {
		int[] endpoints = device.getActiveEndpoints();
		if (endpoints == null) {
			return false;
		}
		for (int i = 0; i < endpoints.length; i++) {
			SimpleDescriptor sd = device.getSimpleDescriptor(endpoints[i]);
			// One endpoint in the Light Link profile is enough.
			if (sd != null && sd.getApplicationProfileId() == LightLink.ID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the device to factory new.
	 *
	 * @return true if the device answered the scan and the reset request was sent
	 */
	public boolean reset() {
		// Without a transmit service nothing can be sent, so this reports failure.
		if (transmitService == null) {
			return false;
		}
		// One random id for both requests ties the reset to the scan the device answered.
		int interPanTxId = RANDOM.nextInt();
		try {
			// Scan payload: the 4-byte little-endian transaction id, then ZigBee information, then
			// ZLL information.
			byte[] scan = new byte[6];
			putInt(scan, interPanTxId);
			scan[4] = (byte) ZIGBEE_INFO;
			scan[5] = (byte) ZLL_INFO;
			// Blocks up to SCAN_TIMEOUT ms; a null answer counts as no device.
			ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(
					message(ZLLCommissioning.SCAN_REQUEST, scan), SCAN_TIMEOUT);
			if (response == null) {
				if (log != null && log.getDebug()) {
					log.debug("[ZLLFactoryNew] No scan response from the device", null);
				}
				return false;
			}
			byte[] reset = new byte[4];
			putInt(reset, interPanTxId);
			// Not waited on, so true means the request was handed over, not that the device was
			// reset.
			transmitService.sendZigBeeMessage(message(ZLLCommissioning.RESET_TO_FACTORY_NEW_REQUEST, reset));
			return true;
		} catch (ZigBeeException e) {
			if (log != null) {
				log.warning("[ZLLFactoryNew] Factory new reset failed", e);
			}
			return false;
		}
	}

	private ZigBeeMessage message(int commandId, byte[] payload) {
		ZCLFrameImpl frame = new ZCLFrameImpl(FRAME_CONTROL, -1, RANDOM.nextInt(256), commandId, payload);
		// Inter-PAN unicast to the IEEE address, with PAN id 0xFFFF.
		return new ZigBeeMessageInterpanImpl(ZigBeeMessageInterpan.ADDRESS_MODE_IEEE, ieeeAddress, null,
				BROADCAST_PAN, LightLink.ID, ZLLCommissioning.ID, frame, Constants.TRANSMISSION_MODE_UNICAST);
	}

	/** Writes the value little endian at the start of the array. */
	private static void putInt(byte[] data, int value) {
		for (int i = 0; i < 4; i++) {
			// The cast keeps only the low byte, so the arithmetic shift is harmless. Example:
			// 0x12345678 gives 78 56 34 12.
			data[i] = (byte) (value >> (8 * i));
		}
	}
}
