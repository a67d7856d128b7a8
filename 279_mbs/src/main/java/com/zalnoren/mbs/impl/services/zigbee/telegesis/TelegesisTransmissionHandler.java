/*
 * Translates between the platform's generic ZigBee messages and Telegesis modem messages for the
 * transmit helper. Outgoing ZigBeeMessage objects become unicast, multicast, broadcast or interpan
 * commands. Incoming raw packets are classified by prefix and turned back into ZigBeeMessage or
 * ZigBeeConfirmation objects, with a missing network or IEEE address filled in from the node
 * discovery service when that service is present. ZDO permit-join requests (profile 0, cluster 54)
 * go through an inner timer that tracks open joins per address; its answer sets bit 5 of the main
 * function mask sent with the command, and when a timed join runs out the coordinator is told to
 * forbid joining again.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.AbstractCoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmationImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class TelegesisTransmissionHandler extends TransmitServiceHelper {

	/**
	 * When false, ACK and NACK packets are not parsed by getMessage(byte[]), and single-response
	 * sends get the plain callback instead of the confirmation-aware one.
	 */
	private boolean useConfirmations = false;
	private final TelegesisCoordinatorConnection telegesisCoordConn;
	private final TelegesisPermitJoinTimer telegesisPermitJoinTimer;
	private final TelegesisDeviceConfiguration deviceFilter;

	public TelegesisTransmissionHandler(TelegesisCoordinatorConnection telegesisCoordConn, 
										TransmitServiceAccess transmitService, 
										Communicator communicator, 
										BasicTracker tracker,
										BundleContext bc,
										Log log) {
		super(transmitService, communicator, tracker, log);
		this.telegesisCoordConn = telegesisCoordConn;
		this.telegesisPermitJoinTimer = new TelegesisPermitJoinTimer();
		this.deviceFilter = new TelegesisDeviceConfiguration(bc, tracker, log);
	}

	void setUseConfirmations(boolean useConfirmations) {
		this.useConfirmations = useConfirmations;
	}
	
	/**
	 * The mask stays 0 for every request except a ZDO permit join, and the unicast message only
	 * prepends a register write when the mask is nonzero. Interpan messages are handled first,
	 * then transmission modes 1, 2 and 4 are mapped; any other mode yields null.
	 */
	protected Message getMessage(ZigBeeMessage message) {
		int mainFunctionMask = 0x00;
		
		// ZDO permit joining request
		if (message.getProfileId() == 0 && 
			message.getClusterId() == 54) {
			mainFunctionMask = telegesisCoordConn.getMainFunctionMask();
			int duration = TelegesisUtils.getPermitJoinTimeout(message.getFrame());
			// Because of the short-circuit, the permit-join timer is only updated when the
			// trust-centre forbid-join setting is on. Bit 5 is set when that setting is on and no
			// join remains open; for example, duration 0 with no other open join makes
			// setPermitJoin return false, so bit 5 is set.
			boolean isForbidJoin = telegesisCoordConn.getTcForbidJoin() && 
					!telegesisPermitJoinTimer.setPermitJoin(duration, message.getNetworkAddress());
			
			if (isForbidJoin) {
				mainFunctionMask |= 0x20;
			} else {
				mainFunctionMask &= ~0x20;
			}
			
			if (log.getDebug()) {
				boolean b5 = (mainFunctionMask & 0x20) == 0x20; 
				log.debug("Send permit join with Main Function (" 
						+ TelegesisUtils.toHexString(mainFunctionMask, 4)
						+ ").Bit5: " + b5, null);
			}
		}

		if (message instanceof ZigBeeMessageInterpan) {
			return new TelegesisInterpanCommand((ZigBeeMessageInterpan) message);
		}
		
		switch (message.getTransmissionMode()) {
		case 1:
			return new TelegesisUCASTMessage(message.getIEEEAddress(),
											 message.getNetworkAddress(),
											 message.getFrame(),
											 message.getSourceEndpoint(),
											 message.getDestinationEndpoint(),
											 message.getProfileId(),
											 message.getClusterId(),
											 mainFunctionMask);
		case 2:
			return new TelegesisMCASTMessage(message.getNetworkAddress(),
											 message.getFrame(),
											 message.getSourceEndpoint(),
											 message.getDestinationEndpoint(),
											 message.getProfileId(),
											 message.getClusterId(),
											 mainFunctionMask);
		case 4:
			return new TelegesisBCASTMessage(message.getNetworkAddress(),
											 message.getFrame(),
											 message.getSourceEndpoint(),
											 message.getDestinationEndpoint(),
											 message.getProfileId(),
											 message.getClusterId(),
											 mainFunctionMask);
		}
		return null;
	}

	/**
	 * Converts parsed incoming messages; an RX message without a frame, or any other message type,
	 * yields null.
	 */
	protected ZigBeeMessage getZigBeeMessage(Message message) {
		if (message instanceof TelegesisRXMessage) {
			TelegesisRXMessage tMessage = (TelegesisRXMessage) message;
			if (tMessage.getFrame() != null) {
				byte[] srcNWKAddress = tMessage.getNetworkAddress();
				byte[] srcIEEEAddress = tMessage.getIEEEAddress();
				
				// The two lookups run in order: if only the IEEE address is known, the network
				// address is filled first and the second check is then skipped. The RSSI is
				// recorded against whatever addresses result, which may still include null.
				if (transmitService != null && transmitService.nodeDiscoveryService != null) {
					if (srcNWKAddress == null && srcIEEEAddress != null) {
						ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByIEEEAddress(srcIEEEAddress);
						if (device != null) {
							srcNWKAddress = device.getNetworkAddress();
						}
					}
					
					if (srcNWKAddress != null && srcIEEEAddress == null) {
						ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(srcNWKAddress);
						if (device != null) {
							srcIEEEAddress = device.getIEEEAddress();
						}
					}
				}
				
				((AbstractCoordinatorInterface) telegesisCoordConn.getCoordinatorInterface()).
					addRSSI(srcNWKAddress, srcIEEEAddress, tMessage.getRSSI());
				
				return new ZigBeeMessageImpl(srcIEEEAddress,
											 srcNWKAddress,
											 tMessage.getDestinationEndpoint(),
											 tMessage.getSourceEndpoint(),
											 tMessage.getProfileId(),
											 tMessage.getClusterId(),
											 tMessage.getFrame(),
											 1);
			}
		} else if (message instanceof TelegesisNodeleftMessage) {
			return ((TelegesisNodeleftMessage) message).toZigBeeMessage();
		} else if (message instanceof TelegesisNewNodeMessage) {
			return ((TelegesisNewNodeMessage) message).toZigBeeMessage();
		} else if (message instanceof TelegesisInterpanMessage) {
			return ((TelegesisInterpanMessage) message).toZigBeeMessage();
		}
		return null;
	}

	// Broadcasts, multicasts and ZDO cluster 6 requests to endpoint 0 may get several responses
	protected MessageCallback getMessageCallback(Message message, TransmitCallback callback) {
		TelegesisMessage telegMsg = (TelegesisMessage) message;
		if (telegMsg instanceof TelegesisBCASTMessage ||
			telegMsg instanceof TelegesisMCASTMessage ||
			telegMsg.getProfileId() == 0 && 
				telegMsg.getDestinationEndpoint() == 0 && 
				telegMsg.getClusterId() == 6) {
			return new TelegesisMultipleResponsesTransmissionCallback(telegMsg, callback, this, log);
		}
		// The multiple-response check above takes precedence, so this flag only affects requests
		// that expect a single response.
		if (useConfirmations) {
			return new TelegesisTransmissionWithConfirmationCallback(telegMsg, callback, this, log);
		}
		return new TelegesisTransmissionCallback(telegMsg, callback, this, log);
	}

	/**
	 * Only acknowledgements become confirmations. The IEEE address is found by a reverse lookup on
	 * the network address, and it stays null when the address or the discovery service is missing
	 * or the device is unknown.
	 */
	protected ZigBeeConfirmation getZigBeeConfirmation(Message message) {
		if (message instanceof TelegesisAcknowledgement) {
			TelegesisAcknowledgement acknowledgement = (TelegesisAcknowledgement) message;
			
			byte[] networkAddress = acknowledgement.getNetworkAddress();
			byte[] ieeeAddress = null;
			
			if (networkAddress != null && transmitService != null && transmitService.nodeDiscoveryService != null) {
				ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(networkAddress);
				if (device != null) {
					ieeeAddress = device.getIEEEAddress();
				}
			}
			
			return new ZigBeeConfirmationImpl(networkAddress,
											  ieeeAddress,
											  acknowledgement.getEndpoint(),
											  acknowledgement.getStatus(),
											  null,
					                          acknowledgement.getAPSCounter());
		}
		return null;
	}

	/**
	 * Classifies a raw packet by the first matching prefix, checked in this order: RX, NODELEFT,
	 * ACK/NACK (only while confirmations are on), INTERPAN, NEWNODE. Anything else is checked as
	 * an error prompt and yields null.
	 */
	protected Message getMessage(byte[] packet) {
		if (TelegesisUtils.packetStartsWith(packet, TelegesisConstants.RX)) {
			TelegesisRXMessage msg = new TelegesisRXMessage(packet);
			
			// RX senders are reported to the device filter only when an IEEE address is present,
			// whereas new-node messages are always reported.
			if (msg.getIEEEAddress() != null) {
				deviceFilter.receivedMessage(msg.getIEEEAddress(), msg.getNetworkAddress());
			}
			
			return msg;
		} else if (TelegesisUtils.packetStartsWith(packet, TelegesisConstants.NODELEFT)) {
			return new TelegesisNodeleftMessage(packet);
		} else if (useConfirmations && (TelegesisUtils.packetStartsWith(packet, TelegesisConstants.ACK) ||
				TelegesisUtils.packetStartsWith(packet, TelegesisConstants.NACK))) {
			return new TelegesisAcknowledgement(packet);
		} else if (TelegesisUtils.packetStartsWith(packet, TelegesisConstants.INTERPAN)) {
			return new TelegesisInterpanMessage(packet);
		}else if (TelegesisUtils.packetStartsWith(packet, TelegesisConstants.NEWNODE)) {
			TelegesisNewNodeMessage msg = new TelegesisNewNodeMessage(packet);
			
			deviceFilter.receivedMessage(msg.getIEEEAddress(), msg.getNetworkAddress());
			
			return msg;
		} else {
			checkErrorPrompt(packet);
		}

		return null;
	}

	/**
	 * Only a packet exactly two bytes longer than the ERROR prefix counts as an error prompt. The
	 * two trailing characters are parsed as hex, so "0C" gives code 12. A pair that is not hex
	 * throws NumberFormatException out through getMessage(byte[]).
	 */
	private void checkErrorPrompt(byte[] packet){
		if(packet.length == TelegesisConstants.ERROR.length + 2){
			if(TelegesisUtils.packetStartsWith(packet, TelegesisConstants.ERROR)){
				String sCode = new String(packet, TelegesisConstants.ERROR.length, 2);
				int code = Integer.parseInt(sCode, 16);
				String message = (String) TelegesisConstants.ERROR_CODE_LIST.get(code);
				
				log.error("Telegesis Error: "+code + " ("+ message + ")", null);
			}
		}
	}

	/**
	 * Removes a pending permit join timer.
	 */
	void removePairingTimer(){
		// Cancels only the pending expiry notification; the list of open indefinite joins and the
		// recorded timed join are left unchanged.
		telegesisPermitJoinTimer.removeTimer(telegesisPermitJoinTimer, TelegesisPermitJoinTimer.PERMIT_JOIN_TIMER);
	}

	/**
	 * Holds the permit-join state: a list of address keys with indefinite (0xFF) joins, plus one
	 * timed join given by its start time, its duration in milliseconds and the address that set
	 * it. One timer notification, PERMIT_JOIN_TIMER, marks the end of the timed join, and it is
	 * only scheduled while no indefinite join is open.
	 */
	class TelegesisPermitJoinTimer implements TimerListener {
		private final static int PERMIT_JOIN_TIMER = 1;

		private long lTimedPermitJoin = 0L;
		private long lTimedDuration = 0L;
		/**
		 * The value -1 means no address, because the keys built from two bytes range from 0 to
		 * 65535.
		 */
		private int lNetworkAddress = -1;

		private final List<Integer> iPermitJoins = new ArrayList<Integer>();

		/**
		 * Runs on timer expiry and writes forbid-join to the coordinator. Failures are logged, not
		 * propagated, so the timer thread is not disturbed.
		 */
		public void timer(int event) {
			if (PERMIT_JOIN_TIMER == event) {
				try {
					telegesisCoordConn.setForbidJoinToRegister();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				if (log.getDebug()) {
					log.debug("Don't allow nodes to join (TC setting)", null);
				}
			}
		}

		/**
		 * Returns whether any join remains open. With duration 0 the address leaves the indefinite
		 * list; if it also owned the timed join, that join is cleared, otherwise the timer is
		 * re-armed with the time left. With 0xFF the timer is cancelled and the address is added
		 * once. Any other value is in seconds and only replaces the timed join if it is longer
		 * than what remains: with 30000 ms left, 60 re-arms the timer for 60000 ms, while 20 is
		 * ignored but still returns true.
		 */
		protected synchronized boolean setPermitJoin(int duration, byte[] address) {
			long tRemainingTime = 0;
			Integer iNetworkAddress = getNetworkAddressKey(address);

			if (duration == 0) {
				removeTimer(this, PERMIT_JOIN_TIMER);
				iPermitJoins.remove(iNetworkAddress);

				if (iNetworkAddress.intValue() == lNetworkAddress) {
					lTimedDuration = 0;
				} else {
					addTimer
					(
						tRemainingTime = getRemainingTime()
					);
				}
			} else if (duration == 0xFF) {
				removeTimer(this, PERMIT_JOIN_TIMER);
				if (!iPermitJoins.contains(iNetworkAddress)) {
					iPermitJoins.add(iNetworkAddress);
				}
			} else {
				// Converts seconds to milliseconds, so for example a duration of 90 becomes 90000
				// ms.
				long tDurationTime = duration * 1000;

				tRemainingTime = getRemainingTime();

				if (tDurationTime > tRemainingTime) {
					lTimedDuration = tDurationTime;
					lTimedPermitJoin = System.currentTimeMillis();
					lNetworkAddress = iNetworkAddress;

					// Removing the old listener before adding a new one keeps at most one expiry
					// notification pending.
					removeTimer(this, PERMIT_JOIN_TIMER);

					tRemainingTime = tDurationTime;

					// While an indefinite join is open, addTimer schedules nothing, but the timed
					// state above is still recorded.
					addTimer(tDurationTime);
				}
			}

			return !iPermitJoins.isEmpty() || tRemainingTime > 0;
		}

		/**
		 * Schedules only when no indefinite join is open, the time is positive and the tracker
		 * currently supplies a timer.
		 */
		private void addTimer(long lRemainingTime) {
			Timer timer = tracker.getTimer();

			if (iPermitJoins.isEmpty() && lRemainingTime > 0 && timer != null) {
				timer.addNotifyListener
				(
					this,
					5,
					0,
					lRemainingTime,
					PERMIT_JOIN_TIMER
				);
			}
		}

		private void removeTimer(TimerListener listener, int event) {
			Timer timer = tracker.getTimer();

			if (timer != null) {
				timer.removeListener(listener, event);
			}
		}

		/**
		 * Returns 0 when there is no timed join, when it has expired, or when the clock went
		 * backwards. For example, a 60000 ms join started 45000 ms ago leaves 15000.
		 */
		private long getRemainingTime() {
			long lElapsedTime = System.currentTimeMillis() - lTimedPermitJoin;

			if (lElapsedTime < lTimedDuration && lElapsedTime >= 0) {
				return lTimedDuration - lElapsedTime;
			}

			return 0;
		}

		/**
		 * Builds a big-endian 16-bit key from the first two bytes, so {0x12, 0x34} gives 0x1234 =
		 * 4660. The address must have at least two bytes.
		 */
		private Integer getNetworkAddressKey(byte[] address) {
			return new Integer
			(
				(address[0] & 0xFF) << 8 |
				(address[1] & 0xFF)
			);
		}
	}
}
