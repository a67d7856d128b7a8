/*
 * Base for command-class handlers: it holds the device, endpoint instance, wrapped controller and
 * security flag, and routes every outgoing command. sendMayBeMultiChannel and
 * sendMayBeMultiChannelAndListen choose between security encapsulation, multi-channel
 * encapsulation or a plain single-cast send. The plain send builds the message with createMesage
 * and either posts it when no reply is wanted, or registers a DefaultReportListener that fills the
 * caller's response array until it is full or its timer expires. Callers then validate the reply
 * with checkExpectedReport, and messages they do not want are forwarded to the controller's
 * backSink through the handleUnexpectedMessage methods. fillValue and getValue convert big-endian
 * fields of 1, 2 or 4 bytes.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.Activator;
import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevUtils;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/**
 * Base classes for command classes.
 */
@LogSource
public abstract class TZWaveCommandClass implements ZWaveCommandClass {

	/** Trace/debug console logging support for private use. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(TZWaveCommandClass.class);

	/**
	 * Shared by every subclass; instance 0 addresses the node itself, and a value above 0 makes
	 * the send paths wrap commands in multi-channel encapsulation.
	 */
	protected final ZWaveDevice dev;
	protected final int instance;
	protected final ZWaveController zwCtrl;
	protected final boolean isSecure;
	/**
	 * Created once per handler, keyed by the controller's house id and this device's node id.
	 */
	protected final FailedInvokeCounter fic;

	/**
	 * Kept alongside zwCtrl because only this wrapper gives access to backSink, where unexpected
	 * messages are forwarded.
	 */
	private final ZWaveCtrl ctrl;

	/**
	 * Fills the caller's resp array slot by slot in arrival order; the controller keeps calling
	 * responseToFollow while it returns true.
	 */
	private class DefaultReportListener implements ResponseToFollowListener {

		private int cmdClass;
		private ZWaveMessage[] resp;
		private int responsesReceived = 0;
		/**
		 * Set only by the timer task from createTimer; once true, the listener stops asking for
		 * more messages even if slots are still empty.
		 */
		boolean expired = false;

		/**
		 * Constructs DefaultReportListener object.
		 * 
		 * @param cmdClass
		 *            command class
		 * @param resp
		 *            response
		 * @param timeout
		 *            timeout
		 */
		DefaultReportListener(int cmdClass, ZWaveMessage[] resp, long timeout) {
			this.cmdClass = cmdClass;
			this.resp = resp;
			if (logger.enabled) {
				logger.trace_debug_new(
						"TZWaveCommandClass.java",
						76,
						19,
						"DefaultReportListener: nodiId: %d: cmdClass: %s", new Object[]{
								dev.getNodeID(), Util.toHexString(cmdClass)});
			}
			// The timer starts when the listener is constructed, so it runs from just before the
			// message is handed to the controller.
			this.createTimer(timeout);
		}

		/**
		 * @see com.zalnoren.mbs.services.zwave.ResponseToFollowListener
		 *      #responseToFollow(ZWaveMessage)
		 * @param response
		 *            the response
		 * @return boolean
		 * @throws IOException
		 *             if IO fails
		 */
		public boolean responseToFollow(ZWaveMessage response)
				throws IOException {
			if (response != null) {
				// A report is accepted only if a slot is free, its command class matches and it
				// comes from this node; the command id is not checked here, so callers still run
				// checkExpectedReport on the result.
				if ((this.responsesReceived < this.resp.length)
						&& (response.getCmdClass() == this.cmdClass)
						&& (response.getSource()) != null
						&& (response.getSource().getNodeID() == dev.getNodeID())) {
					this.resp[this.responsesReceived++] = response;
					// report is received.
					// continue waiting for other messages.
				} else {
					// Wrong class, wrong node, or a report arriving after the array is full is
					// passed to backSink instead of being dropped.
					handleUnexpectedMessage(response);
				}
			}
			// True means keep listening. With a one-slot array, the first matching report makes
			// responsesReceived 1 and the result false, so listening ends.
			boolean res = (responsesReceived < resp.length) && !expired;
				if (logger.enabled) {
					logger.trace_debug_new(
							"TZWaveCommandClass.java",
							94,
							21,
							"responsesReceived: %d : r2f: %b", new Object[]{this.responsesReceived, res});
				}
			
			return res;
		}

		private void createTimer(long timeout) {

			Threads.Task task = Activator.threads.new Task() {
				public void run() {
					expired = true;
				}
			};
			// The timer fires 2000 ms after the timeout given to sendWithResponseToFollow; for a
			// 5000 ms send, expired becomes true at 7000 ms.
			Activator.threads.addTimer(task, timeout + 2000);
		}
 	}

	protected TZWaveCommandClass(ZWaveCtrl ctrl, ZWaveDevice dev, int instance,
			boolean isSecure) {
		this.dev = dev;
		this.instance = instance;
		// Messages go out through the wrapped controller, while ctrl itself is kept only for
		// backSink.
		this.zwCtrl = ctrl.getWrappedZWaveController();
		this.ctrl = ctrl;
		this.isSecure = isSecure;
		this.fic = new FailedInvokeCounter(zwCtrl.getHouseId(), dev.getNodeID());
	}

	/**
	 * @return teh device
	 */
	public final ZWaveDevice getDevice() {
		return this.dev;
	}

	/**
	 * @return teh instance
	 */
	public final int getInstance() {
		return this.instance;
	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass
	 *      #isSecure()
	 */
	public boolean isSecure() {
		return this.isSecure;
	}

	/**
	 * @return the controller
	 */
	public final ZWaveController getController() {
		return this.zwCtrl;
	}

	/**
	 * @param cmdClass
	 *            the cmd class
	 * @param cmd
	 *            the command
	 * @param param
	 *            the param
	 * @return byte[]
	 * @throws IOException
	 *             if fails
	 */
	protected byte[] encapsulateMayBeMultiChannel(int cmdClass, int cmd,
			byte[] param) throws IOException {

		byte[] encapData = null;
		// An endpoint command is wrapped inside a multi-channel frame taken from the node's own
		// handler (instance 0), since the endpoint has no frame of its own.
		if (this.instance > 0) {

			MultiChannelInfo cmc = (MultiChannelInfo) dev
					.getZWaveCommandClass(96, 0);
			byte[] mcEncap;
			// A handler reporting at least one cached endpoint uses the form with a leading 0; the
			// two forms also differ in the command byte of the two-byte header.
			if (cmc.getCachedEndpoints() >= 1) { // this multi-channel supports
													// 'multi-multi-channel'
													// mode

				mcEncap = cmc.encapsulate(0, this.instance, cmdClass, cmd, param);
				encapData = new byte[mcEncap.length + 2];
				encapData[0] = 96;
				encapData[1] = 13;
			} else {

				mcEncap = cmc.encapsulate(this.instance, cmdClass, cmd, param);
				encapData = new byte[mcEncap.length + 2];
				encapData[0] = 96;
				encapData[1] = 6;
			}
			// we have to encapsulate the command with
			// multi channel encapsulation command
			// concatenate the encapsulated data
			System.arraycopy(mcEncap, 0, encapData, 2, mcEncap.length);

		} else {
			// Unwrapped layout is [cmdClass, cmd, param...]; for example cmdClass 0x25, cmd 2 and
			// param null give a two-byte array {0x25, 0x02}.
			encapData = new byte[(param != null ? param.length : 0) + 2];
			encapData[0] = (byte) (cmdClass & 0xff);
			encapData[1] = (byte) (cmd & 0xff);
			// concatenate the encapsulated data
			if (param != null) {
				System.arraycopy(param, 0, encapData, 2, param.length);
			}
		}
		return encapData;
	}

	/**
	 * @param cmdClass
	 *            the cmd class
	 * @param cmd
	 *            the command
	 * @param param
	 *            the param
	 * @param resp
	 *            the response
	 * @throws IOException
	 *             if fails
	 */
	protected void sendMayBeMultiChannel(int cmdClass, int cmd, byte[] param,
			ZWaveMessage[] resp) throws IOException {

		checkCtrlState();
		// Security takes priority over multi-channel: instance 0 goes straight through the
		// security handler, and an endpoint goes through the multi-channel handler fetched with
		// getSecureZWaveCommandClass.
		if (this.isSecure) {
			if (this.instance == 0) {
				final CCSecurity ccs = (CCSecurity) dev
						.getZWaveCommandClass(152, 0);
				ccs.encapsulateAndSend(cmdClass, cmd, param, resp);
			} else {
				CCMultiChannel cmc = (CCMultiChannel) dev
						.getSecureZWaveCommandClass(96, 0);
				if (cmc.getCachedEndpoints() >= 1) { // this multi-channel
														// supports
														// 'multi-multi-channel'
														// mode
					cmc.encapsulateAndSend(0, this.instance, cmdClass, cmd,
							param, resp);

				} else {
					cmc.encapsulateAndSend(this.instance, cmdClass, cmd, param,
							resp);
				}
			}
		} else if (this.instance > 0) {
			CCMultiChannel cmc = (CCMultiChannel) dev
					.getZWaveCommandClass(96, 0);
			if (cmc.getCachedEndpoints() >= 1) { // this multi-channel supports
													// 'multi-multi-channel'
													// mode
				cmc.encapsulateAndSend(0, this.instance, cmdClass, cmd, param,
						resp);

			} else {
				cmc.encapsulateAndSend(this.instance, cmdClass, cmd, param,
						resp);
			}
		} else {
			// Plain non-secure node-level command; send decides between fire-and-forget and
			// waiting for a response.
			send(cmdClass, cmd, param, resp);
		}
	}

	private void checkCtrlState() throws IOException {
	}

	protected void sendMayBeMultiChannelAndListen(int cmdClass, int cmd,
			byte[] param, ResponseToFollowListener r2fListener)
			throws IOException {

		checkCtrlState();
			if (logger.enabled) {
				logger.trace_debug_new(
						"TZWaveCommandClass.java",
						356,
						17,
						"ResponseToFollowListener: %s", new Object[]{r2fListener});
			}
		
		// Unlike sendMayBeMultiChannel, the secure listening path fetches the security handler for
		// this.instance and does not choose a multi-channel form here.
		if (this.isSecure) {
			CCSecurity ccs = (CCSecurity) dev
					.getZWaveCommandClass(152, this.instance);
			ccs.encapsulateSendAndListen(cmdClass, cmd, param, r2fListener);
		} else if (this.instance > 0) {
			CCMultiChannel cmc = (CCMultiChannel) dev
					.getZWaveCommandClass(96, 0);
			if (cmc.getCachedEndpoints() >= 1) { // this multi-channel supports
													// 'multi-multi-channel'
													// mode
				cmc.encapsulateSendAndListen(0, this.instance, cmdClass, cmd,
						param, r2fListener);

			} else {
				cmc.encapsulateSendAndListen(this.instance, cmdClass, cmd,
						param, r2fListener);
			}
		} else {
			sendAndListen(cmdClass, cmd, param, r2fListener);
		}
	}

	protected void send(int cmdClass, int cmd, byte[] param,
			ZWaveMessage[] resp) throws IOException {
		// creates and sends single-cast message!
		// work for both secure and non-secure scenarios

		checkCtrlState();
		ZWaveMessage msg = this.createMesage(cmdClass, cmd, param);

		if (this.isSecure) {
			if (logger.enabled) {
				logger.trace_debug_new(
						"TZWaveCommandClass.java",
						417,
						14,
						"sending secure message.", new Object[0]);
			}
			// secure device
			CCSecurity ccs = (CCSecurity) dev
					.getZWaveCommandClass(152, this.instance);
			ccs.encapsulateAndSend(cmdClass, cmd, param, resp);
		} else { // non-secure device
			// A null resp means no reply is wanted, so the message is posted without a listener or
			// timeout.
			if (resp == null) {
				this.zwCtrl.post(msg);
			} else {
					if (logger.enabled) {
						logger.trace_debug_new(
								"TZWaveCommandClass.java",
								427,
								14,
								"sending non-secure message", new Object[0]);
					}
				long timeout;
				// Timeout selection: the security class (152) waits 10000 ms, a message whose TX
				// mask has bit value 4 set waits 65000 ms, and any other waits 5000 ms.
				if (cmdClass == 152) {
					timeout = 10000L;
				} else {
					if ((msg.getTXMask() & 4) == 4) {
						timeout = 65000L;
					} else {
						timeout = 5000L;
					}
				}
				// The same timeout goes to both the controller and the listener's timer, which
				// fires 2000 ms later.
				this.zwCtrl.sendWithResponseToFollow(msg,
						new DefaultReportListener(cmdClass, resp, timeout),
						timeout);
			}
		}
	}

	/**
	 * @param cmdClass
	 *            the cmd class
	 * @param cmd
	 *            the command
	 * @param param
	 *            the param
	 * @return zwave message
	 */
	public ZWaveMessage createMesage(int cmdClass, int cmd, byte[] param) {
		// creates single-cast message!
		int tx_options;		
		tx_options = this.zwCtrl.getTxOptionAutoRoute(dev.getNodeID()) ? 36 : 32;

			if (logger.enabled) {
				logger.trace_debug_new(
						"TZWaveCommandClass.java",
						463,
						3,
						"nodeId= %d, tx_options= %d",
						new Object[]{dev.getNodeID(), tx_options});
			}
		
		ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(dev, cmdClass, cmd, 1
				| tx_options, param);
		return msg;
	}

	/**
	 * @param cmdClass
	 *            the cmd class
	 * @param cmd
	 *            the command
	 * @param param
	 *            the param
	 * @param r2fListener
	 *            to following listener
	 * @throws IOException
	 *             if fails
	 */
	protected void sendAndListen(int cmdClass, int cmd, byte[] param,
			ResponseToFollowListener r2fListener) throws IOException {

		checkCtrlState();
			if (logger.enabled) {
				logger.trace_debug_new(
						"TZWaveCommandClass.java",
						496,
						15,
						"", new Object[0]);
			}
		
		// sends single-cast message
		ZWaveMessage msg = this.createMesage(cmdClass, cmd, param);

		if (this.isSecure) {
			// secure device
			CCSecurity ccs = (CCSecurity) dev
					.getZWaveCommandClass(152, this.instance);
			ccs.encapsulateSendAndListen(cmdClass, cmd, param, r2fListener);
		} else { // non-secure device
			if (r2fListener == null) {
				this.zwCtrl.post(msg);
			} else {
				// initialize timeout
				long timeout;
				if (cmdClass == 152) {
					timeout = 10000L;
				} else {
					// Same timeout rule as send, but here the caller's own listener is used
					// instead of a DefaultReportListener.
					if ((msg.getTXMask() & 4) == 4) {
						timeout = 65000L;
					} else {
						timeout = 5000L;
					}
				}
				this.zwCtrl.sendWithResponseToFollow(msg, r2fListener, timeout);
			}
		}
	}
	
	/**
	 * Masking with a long literal widens val without sign extension, so -1 becomes 4294967295L and
	 * the 4-byte case writes FF FF FF FF.
	 */
	protected static void fillValue(byte[] data, int pos, int len, int val) {
		fillValue(data, pos, len, (long)(val & 0x0FFFFFFFF));
	}
	
	
	/**
	 * Writes val big-endian into data starting at pos; for example len 2 and val 0x1234 store 0x12
	 * then 0x34. A len other than 1, 2 or 4 writes nothing.
	 */
	static void fillValue(byte[] data, int pos, int len, long val){

		switch (len) {
		case 1: {
			data[pos] = (byte) (val & 0x000000FF);
			break;
		}
		case 2: {
			data[pos] = (byte) ((val & 0x0000FF00) >> 8);
			data[pos + 1] = (byte) (val & 0x000000FF);
			break;
		}
		case 4: {
			data[pos] = (byte) ((val & 0xFF000000) >> 24);
			data[pos + 1] = (byte) ((val & 0x00FF0000) >> 16);
			data[pos + 2] = (byte) ((val & 0x0000FF00) >> 8);
			data[pos + 3] = (byte) (val & 0x000000FF);
			break;
		}
		}
	}
	
	
	/**
	 * Reads big-endian and sign-extends to the field width: one byte 0xFF gives -1, two bytes FF
	 * FE give -2, and four bytes go through an int cast. An unsupported len returns 0.
	 */
	protected static long getValue(byte[] data, int pos, int len) {

		long res = 0;
		switch (len) {
		case 1:
			res = (byte) (0xff & data[pos]);
			break;
		case 2:
			res = (0xff & data[pos]) << 8;
			res |= (0xff & data[pos + 1]);
			res = (short) res;
			break;
		case 4:
			res = (0xff & data[pos]) << 24;
			res |= (0xff & data[pos + 1]) << 16;
			res |= (0xff & data[pos + 2]) << 8;
			res |= (0xff & data[pos + 3]);
			res = (int) res;
			break;
		}
		return res;
	}

	/**
	 * @return the node info
	 */
	public String getNodeInfo() {
		// Produces a prefix such as "[home: 0x1a2b][node: 5] " that is prepended to exception
		// messages.
		StringBuffer sb = new StringBuffer(30);
		sb.append("[home: 0x").append(Integer.toHexString(this.zwCtrl.getHouseId()));
		sb.append("][node: ").append(this.dev.getNodeID()).append("] ");
		return sb.toString();
	}

	/**
	 * @param message
	 *            the message
	 */
	protected void handleUnexpectedMessage(ZWaveMessage message) {
		if (logger.enabled) {
			logger.trace_debug_new(
					"TZWaveCommandClass.java",
					655,
					11,
					String.valueOf(message), new Object[0]);
		}
		// Unwanted messages are handed to backSink for normal processing instead of being dropped.
		this.ctrl.backSink.processMessage(message);
	}

	/**
	 * @param message
	 *            the message
	 * @param cc
	 *            the cc
	 * @param cmd
	 *            the command
	 * @return io exception
	 */
	protected final IOException handleUnexpectedMessageAndException(ZWaveMessage message, int cc, int cmd) {
		// When message is null the text stays empty, so the resulting exception carries only the
		// node-info prefix.
		String msg = "";
		if(message != null) {
			// A missing received source is reported as null, as in checkExpectedReport.
			msg = "Expected Source: "+this.dev.getNodeID()+" CC: "+cc+", CMD: " + cmd + ". Received Source: " + (message.getSource() != null ? String.valueOf(message.getSource().getNodeID()) : "null") + " CC: " + message.getCmdClass() +", CMD: "+message.getCmdId();
			// Logged at error level whether or not logger.enabled is set, unlike the trace calls.
			logger.trace_error_new("TZWaveCommandClass.java", 687, 12, msg, new Object[0]);
		}
		
		return handleUnexpectedMessageAndException(message, msg);
	}

	/**
	 * @param message
	 *            the message
	 * @return io exception
	 */
	protected final IOException handleUnexpectedMessageAndException(ZWaveMessage message) {
		return handleUnexpectedMessageAndException(
				message, "Unexpected message received");
	}

	/**
	 * @param message
	 *            the message
	 * @param msg
	 *            the msg
	 * @return io exception
	 */
	protected final IOException handleUnexpectedMessageAndException(ZWaveMessage message, String msg) {
		// The message is forwarded to backSink first; the exception is returned, not thrown, so
		// the caller must throw it.
		this.ctrl.backSink.processMessage(message);
		IOException ioe = new IOException(this.getNodeInfo() + msg);
		if (logger.enabled) {
			logger.trace_debug_new(
					"TZWaveCommandClass.java",
					706,
					12,
					ioe, " ", new Object[0]);
		}
		return ioe;
	}

	/**
	 * @param expectedCommandClass
	 *            the expected cmd class
	 * @param expectedCmd
	 *            the expected cmd
	 * @param resp
	 *            the response
	 * @return boolean
	 */
	protected boolean checkExpectedReport(int expectedCommandClass,
			int expectedCmd, ZWaveMessage resp) {
		// Stricter than DefaultReportListener: it also requires the exact command id, and a null
		// response or null source yields false.
		return (resp != null)
				&& (resp.getCmdClass() == expectedCommandClass)
				&& (resp.getCmdId() == expectedCmd)
				&& (resp.getSource() != null)
				&& (resp.getSource().getNodeID() == dev.getNodeID());
	}

	/**
	 * @return boolean
	 */
	protected boolean toAssignReturnRoute() {
		return ZWaveDevUtils.isRoutingSlave(this.dev);
	}
}
