/*
 * Reads a device's reply to decide whether a request should be sent again after the device
 * reported it was busy, or should fail because it was rejected. The caller passes each response
 * along with its attempt number. Only a message whose source node is known, supports command class
 * 34 and actually carries class 34 is examined. Command 1 with status 0 or 1 sleeps and asks for
 * one retry on attempt 0, and throws ApplicationStatusIOException on any later attempt; status 2
 * is only logged. Command 2 throws at once, and every other case returns false, meaning no retry.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ApplicationStatusIOException;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

@LogSource
class ZWaveCtrlAppStatusHandler {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrlAppStatusHandler.class);

	/**
	 * Longest sleep in milliseconds before a retry; the 10000 default is always replaced by the
	 * constructor argument.
	 */
	private long MAX_WAIT_ON_APPLICATION_BUSY = 10000L;

	/**
	 * waitTime is taken as milliseconds, since the field is passed straight to Thread.sleep and
	 * compared with millisecond values.
	 */
	public ZWaveCtrlAppStatusHandler(int waitTime) {
		MAX_WAIT_ON_APPLICATION_BUSY = waitTime;
	}

	/**
	 * @param resp the received response frame
	 * @param attempt - the attempt number - starting from 0
	 * @return true if retry is needed, false otherwise
	 */
	boolean handleResponse(ZWaveDataFrame resp, int attempt) throws ApplicationStatusIOException {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrlAppStatusHandler.java", 51, 1, "attempt %d", new Object[]{Integer.valueOf(attempt)});
		}

		if (resp != null) {
			ZWaveMessage msg = resp.createMessage();
			if (msg == null) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrlAppStatusHandler.java", 56, 1, "!!!Not An Application msg: %s", new Object[]{resp.toString()});
				}
			} else if (msg.getSource() == null) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrlAppStatusHandler.java", 58, 1, "The message received: [" +  resp.toString() + "] is from a device OUTSIDE the current Z-Wave Network! The message will NOT be processed!", new Object[0]);
				}
			} else if (msg.getSource().supportsCommandClass(34) && msg.getCmdClass() == 34) {
				if (msg.getCmdId() == 1) {
					// The first parameter byte, masked to 0..255, selects the busy status; any
					// value other than 0, 1 or 2 matches no case and falls through to return
					// false.
					switch(msg.getParameters()[0] & 0xFF) {
					case 0:
						logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 64, 1, "TRY_AGAIN_LATER, will wait max waitTime: %d", new Object[]{Long.valueOf(MAX_WAIT_ON_APPLICATION_BUSY)});
						// Only attempt 0 sleeps and requests a retry; any later attempt throws, so
						// this status causes at most one retry.
						if(attempt == 0) {
							try {
								Thread.sleep(MAX_WAIT_ON_APPLICATION_BUSY);
							} catch (InterruptedException e) {
								logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 69, 1, "TRY_AGAIN_LATER, will wait: %d s - INTERRUPTED", 
										new Object[]{Long.valueOf(MAX_WAIT_ON_APPLICATION_BUSY)});
							}
							return true;
						}
						logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 73, 1, "TRY_AGAIN_LATER, retried once, will throw exception.", new Object[0]);
						throw new ApplicationStatusIOException("The device with nodeId:" + msg.getSource().getNodeID() + " returned APP_BUSY after 2 attempts.", 0);

					case 1:

						// The second parameter byte is a wait in seconds turned into milliseconds,
						// e.g. byte 0x0F gives 15 * 1000 = 15000 ms.
						long waitTime = ((long)(msg.getParameters()[1] & 0xFF)) * 1000;//in ms

						if(attempt == 0) {
							// The wait is capped at the configured maximum: with a 10000 ms limit,
							// a requested 15000 ms becomes 10000 ms.
							if(waitTime > MAX_WAIT_ON_APPLICATION_BUSY) {
								logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 83, 1, "TRY_AGAIN_IN_WAIT_TIME_SECONDS: %d  exceeds max wait: %d", 
										new Object[]{Long.valueOf(waitTime), Long.valueOf(MAX_WAIT_ON_APPLICATION_BUSY/1000)});
								waitTime = MAX_WAIT_ON_APPLICATION_BUSY;
							}

							logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 86, 1, "TRY_AGAIN_IN_WAIT_TIME_SECONDS, will wait: %d s", new Object[]{Long.valueOf(waitTime)});	

							try {
								Thread.sleep(waitTime);
							} catch (InterruptedException e) {
								logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 90, 1, "TRY_AGAIN_IN_WAIT_TIME_SECONDS, will wait: %d s - INTERRUPTED", new Object[]{Long.valueOf(waitTime)});
							}
							return true;
						}
						logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 94, 1, "TRY_AGAIN_IN_WAIT_TIME_SECONDS, retried once, will throw exception. Wait time received: %d", new Object[]{Integer.valueOf(msg.getParameters()[1] & 0xFF)});
						// On a later attempt waitTime still holds the uncapped value from the
						// frame, and it is passed to the exception with status 1.
						throw new ApplicationStatusIOException("The device with nodeId:" + msg.getSource().getNodeID() + " returned APP_BUSY after 2 attempts.", 1, waitTime);

					case 2:
						logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 102, 1, "APPLICATION_BUSY_REQUEST_QUEUED_EXECUTED_LATER", new Object[0]);
						// Status 2 only logs; the break leads to return false, so no retry is
						// made.
						break;
					}
				} else if (msg.getCmdId() == 2) {
					logger.trace_warning_new("ZWaveCtrlAppStatusHandler.java", 106, 1, "APPLICATION_REJECTED_REQUEST", new Object[0]);
					throw new ApplicationStatusIOException("The device with nodeId:" + msg.getSource().getNodeID() + " has rejected the reqiest.", 2);
				}
			}
		}
		// Reached for a null resp, a frame that yields no message, an unknown source, other
		// command classes or ids, and status 2.
		return false;
	}

}
