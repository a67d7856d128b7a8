/*
 * Adapts the generic transmit helper to the AF subsystem of the TI coordinator protocol. Raw
 * packets are classified by their type/subsystem byte and command id, then turned into
 * ZigBeeConfirmation or ZigBeeMessage objects. Outgoing ZCL messages become AFDataRequestExt
 * packets, with a callback chosen by transmission mode. createEndpoint registers an application
 * endpoint and waits, with a 10-second timeout, for the coordinator's reply.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmationImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class AFMessageHandler extends TransmitServiceHelper {

	public AFMessageHandler(TransmitServiceAccess transmitService, Communicator communicator, BasicTracker tracker, Log log) {
		super(transmitService, communicator, tracker, log);
	}

	/**
	 * Has no effect; endpoint registration happens only through createEndpoint.
	 */
	void setAppEndpoint(int appEndpoint) {
		// do nothing
	}

	/**
	 * Payload has 9 fixed bytes plus 2 per cluster, so 2 input and 1 output cluster give 9 + 4 + 2
	 * = 15 bytes. The lists must hold Integer values, and each count is written as a single byte.
	 */
	public boolean createEndpoint(int appEndpoint, int appProfile, int appDeviceId, int appDevVer,
			List inClusters, List outClusters) throws ZigBeeException {
		int inClustersSize = inClusters != null ? inClusters.size() : 0;
		int outClustersSize = outClusters != null ? outClusters.size() : 0;
		byte[] payload = new byte[9 + inClustersSize*2 + outClustersSize*2];
		int index = 0;
		payload[index++] = (byte) appEndpoint;
		ByteUtils._16BitsToLittleEndian(appProfile, payload, index);
		ByteUtils._16BitsToLittleEndian(appDeviceId, payload, index + 2);
		index += 4;
		payload[index++] = (byte) appDevVer;
		payload[index++] = 0; // latency
		payload[index++] = (byte) inClustersSize;
		if (inClustersSize > 0) {
			for (Iterator it = inClusters.iterator(); it.hasNext();) {
				Integer value = (Integer) it.next();
				ByteUtils._16BitsToLittleEndian(value.intValue(), payload, index);
				index += 2;
			}
		}
		payload[index++] = (byte) outClustersSize;
		if (outClustersSize > 0) {
			for (Iterator it = outClusters.iterator(); it.hasNext();) {
				Integer value = (Integer) it.next();
				ByteUtils._16BitsToLittleEndian(value.intValue(), payload, index);
				index += 2;
			}
		}

		TIMessage msg = new TIMessage(0x20, 0x04, 0x00, payload); // AF_REGISTER
		TIMessage rsp = sendRequestBlocking(msg);
		if (rsp == null) {
			throw new ZigBeeException("Coordinator didn't respond to AF_REGISTER command!"); ////$NON-NLS-1$
		} else {
			byte[] rspData = rsp.getPayload();
			// Status 0 or 0xb8 in the first reply byte counts as success; any other value throws.
			if (rspData[0] == 0 || rspData[0] == (byte) 0xb8)
				;
			else
				throw new ZigBeeException("Coordinator returns unsuccessful status of AF_REGISTER command!"); ////$NON-NLS-1$
		}

		return true;
	}

	/**
	 * The callback lock is held while sending, and receivedMessage locks the same object. It
	 * therefore cannot store the response and notify until this thread gives up the lock.
	 * createEndpoint treats a null result as no reply.
	 */
	private TIMessage sendRequestBlocking(TIMessage request) throws ZigBeeException {
		long timeout = 10000;
		AFSimpleMessageCallback callback = new AFSimpleMessageCallback(request);
		TIMessage response = null;
		synchronized (callback) {

			try {
				sendMessage(request, callback, timeout);
			} catch (IOException ioe) {
				throw new ZigBeeException(-3, "Error when sending AF_REGISTER message: " + request); ////$NON-NLS-1$
			}
			response = (TIMessage) callback.waitForResponse(timeout);
		}
		return response;
	}

	protected Message getMessage(byte[] packet) {
		// Byte 2 packs the subsystem in its low 5 bits and the message type in its high 3 bits.
		// For example, 0x44 is an asynchronous AF message and 0x64 a synchronous one.
		if ((packet[2] & 0x1f) == 0x04) { // AF subsystem
			if ((packet[2] & ~0x1f) == 0x40) { // asynchronous responses
				// Command 0x80 is a data confirmation and 0x81 an incoming message; other
				// asynchronous AF commands give null.
				if (packet[3] == (byte) 0x80) {
					return new AFDataConfirm(packet);
				}
				if (packet[3] == (byte) 0x81) {
					return new AFIncomingMessage(packet);
				}
			} else if ((packet[2] & ~0x1f) == 0x60 && packet[3] == 0x00) { // synchronous responses
				return new TIMessage(packet);
			}
		}
		return null;
	}

	protected Message getMessage(ZigBeeMessage msg) {
		if (msg.getFrame() instanceof ZCLFrame) {
			// Only ZCL frames are sent through AF. In transmission mode 2 the destination endpoint
			// is forced to 0xFF, and every request uses the default options and radius.
			return new AFDataRequestExt(msg.getTransmissionMode(), msg.getIEEEAddress(), msg.getNetworkAddress(), msg.getTransmissionMode() == 2 ? 0xFF : msg.getDestinationEndpoint(), msg.getSourceEndpoint(), msg.getProfileId(), msg.getClusterId(), AFDataRequestExt.DEFAULT_TRANSMIT_OPTION, AFDataRequestExt.DEFAULT_BROADCAST_RADIUS, msg.getFrame());
		}
		return null;

	}

	protected ZigBeeMessage getZigBeeMessage(Message message) {
		if (message instanceof AFIncomingMessage) {
			AFIncomingMessage msg = (AFIncomingMessage) message;

			byte[] srcNWKddress = msg.getNetworkAddress();
			// Without a discovered device, the source IEEE address stays null and the profile
			// stays 0x0104. A known device supplies its IEEE address, and its profile if it has a
			// simple descriptor for the source endpoint.
			byte[] srcIEEEAddress = null; // TODO: Recheck this default value
			int profileId = 0x0104; // TODO: Recheck this default value
			if (transmitService != null && transmitService.nodeDiscoveryService != null) {
				ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(msg.getNetworkAddress());
				if (device != null) {
					srcIEEEAddress = device.getIEEEAddress();

					SimpleDescriptor sd = device.getSimpleDescriptor(msg.getSourceEndpoint());
					if (sd != null)	{
						profileId = sd.getApplicationProfileId();
					}
				}
			}

			// A broadcast reception is reported with transmission mode 4, anything else with 1.
			return new ZigBeeMessageImpl(srcIEEEAddress, srcNWKddress, msg.getDestinationEndpoint(), msg.getSourceEndpoint(),
					profileId,
					msg.getClusterId(), msg.getFrame(), msg.wasBroadcast() ? 4 : 1);
		}
		return null;
	}

	protected ZigBeeConfirmation getZigBeeConfirmation(Message message) {
		if (message instanceof AFDataConfirm) {
			AFDataConfirm msg = (AFDataConfirm) message;
			return new ZigBeeConfirmationImpl(null, null, -1, afConfirmToConfirmationStatus(msg.getStatus()), null, msg.getTransactionId());
		}
		return null;
	}

	/**
	 * Maps status 0 to 0 and 1 to -1; any other status passes through unchanged, so 5 stays 5.
	 */
	private int afConfirmToConfirmationStatus(int status) {
		switch (status) {
			case 0:
				return 0;
			case 1:
				return -1;
			default :
				return status;
		}
	}

	/**
	 * The message must be an AFDataRequestExt. Modes 2 and 4 get the callback that can take
	 * several responses; every other mode gets the single-response one.
	 */
	protected MessageCallback getMessageCallback(Message message, TransmitCallback callback) {
		AFDataRequestExt afMsg = (AFDataRequestExt) message;
		if (afMsg.getTransmissionMode() == 2
				|| afMsg.getTransmissionMode() == 4) {
			return new AFMultipleResponsesMessageCallback(afMsg, callback, this, this.log);
		}
		return new AFMessageCallback(afMsg, callback, this, this.log);
	}
}
