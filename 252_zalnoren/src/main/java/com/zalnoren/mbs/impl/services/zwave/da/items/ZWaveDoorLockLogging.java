/*
 * Adapts the device's door lock logging command class to the DoorLockLogging interface, reading
 * the number of supported log records and single log records. init looks up the command class.
 * doInitialRead then queries the supported-record count once and stores either the count or the
 * IOException it raised. The first getSupportedRecordsNumber call consumes that stored outcome;
 * every later call queries the device again. getRecord checks the id against the last known count
 * and converts the raw report into a DoorLockLogRecord. doFakeInitialRead stores an IOException
 * instead, so the first count query fails without contacting the device.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCDoorLockLogging;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.DoorLockLogging;
import com.zalnoren.mbs.services.zwave.da.items.data.DateTime;
import com.zalnoren.mbs.services.zwave.da.items.data.DoorLockLogRecord;
import com.zalnoren.mbs.services.zwave.da.items.data.User;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/**
 * Binds this class to the door lock logging command class id, which is also its only required
 * command class; version 1 is implemented.
 */
@ZWaveCommandClassId(CCDoorLockLogging.COMMAND_CLASS_DOOR_LOCK_LOGGING)
@ZWaveRequiredCommandClasses({CCDoorLockLogging.COMMAND_CLASS_DOOR_LOCK_LOGGING})
@ZWaveCommandClassVersion(0x80000000)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveDoorLockLogging extends ZWaveMetaDeviceClass implements
		DoorLockLogging {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDoorLockLogging.class);

	// Lock for handing over the stored initial-read outcome, so that exactly one caller consumes
	// it.
	private final Object sync  = new Object();
	/** Door lock logging command class */
	private CCDoorLockLogging ccDoorLockLog;
	/** The number of supported door lock logging records from the initial read */
	private int firstSupportedNumber = -1;
	/** The exception thrown by the initial read, if any */
	private IOException firstException = null;
	/** True while the result of the initial read has not been consumed yet */
	private boolean isFirstSupportedGetCall = false;
	
	/** cached number of supported records */
	private int maxSupportedRecordsNumber = -1;

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#init(com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess)
	 */
	public void init(ZWaveNetworkAccess zwNetAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		// The base class is initialised before the command class lookup below.
		super.init(zwNetAccess);
		
		final int methodId = 7;
		
		// Trace the following message for debug purpose
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveDoorLockLogging.java", 59, methodId, "Initializing - ZWaveDoorLockLogging", new Object[]{});
		}
		
		// Get the command class from the command class map
		ccDoorLockLog = (CCDoorLockLogging) this.getCommandClass(CCDoorLockLogging.COMMAND_CLASS_DOOR_LOCK_LOGGING);
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.items.DoorLockLogging#getSupportedRecordsNumber()
	 */
	public int getSupportedRecordsNumber() throws IOException {
		
		final int methodId = 6;
		
		// The check outside the lock lets calls skip locking once the flag is cleared; the check
		// inside it stops two callers from both taking the stored outcome. Example: the initial
		// read got 20, so the first call returns 20 and clears the flag, and the second call
		// queries the device.
		if (isFirstSupportedGetCall) { // we are already inited params
			synchronized (sync) {
				if (isFirstSupportedGetCall) { // recheck for thread sync
					try {
						if (firstException != null) {
							// The stored exception reaches only the first caller; the finally
							// block below still clears it.
							throw firstException;
						}
						return firstSupportedNumber;
					} finally {
						// Runs on both return and throw, so the stored outcome is used exactly
						// once.
						isFirstSupportedGetCall = false;
						firstSupportedNumber = -1;
						firstException = null;
					}
				}
			}
		}
		
		// Refreshes the cached bound that getRecord checks.
		maxSupportedRecordsNumber = ccDoorLockLog.getSupportedRecordsNumber();
		
		return maxSupportedRecordsNumber;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.items.DoorLockLogging#getRecord(int)
	 */
	public DoorLockLogRecord getRecord(int recordId) throws IOException {
		
		final int methodId = 5;
		
		// While the count is -1 (never read), only negative ids are rejected. With a count of 20,
		// ids 0 to 20 pass and 21 is rejected.
		if (recordId < 0 || (maxSupportedRecordsNumber != -1 && recordId > maxSupportedRecordsNumber)) {
			throw new IllegalArgumentException("The requested record id is invalid!");
		}
		
		CCDoorLockLogging.LoggingRecord report = ccDoorLockLog.getLoggingRecord(recordId);
		
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveDoorLockLogging.java", 98, methodId, "Received record %s", new Object[]{report});
		}	
		
		// DateTime takes hour, minutes, seconds, then day, month, year; User pairs the user id
		// with the raw user code bytes.
		return new DoorLockLogRecord(	report.recordNumber, 
										report.recordStatus, 
										report.eventType, 
										new DateTime(	report.localHour, 
												  		report.localMinutes, 
												  		report.localSeconds, 
														report.day, 
														report.month, 
														report.year), 
										new User(report.userId, report.userCodeAsBytes));
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#getDeviceClassInterface()
	 */
	public Class<?> getDeviceClassInterface() {
		return DoorLockLogging.class;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#processWakeUp()
	 */
	public void processWakeUp() {}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#processNIF()
	 */
	public void processNIF() {}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#doInitialRead()
	 */
	public void doInitialRead() {
		final int methodId = 3;
		
		try {
			// Failures are caught rather than thrown so that getSupportedRecordsNumber can rethrow
			// them to its first caller.
			firstSupportedNumber = ccDoorLockLog.getSupportedRecordsNumber();
			maxSupportedRecordsNumber = firstSupportedNumber;
			
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveDoorLockLogging.java", 133, methodId, "Got max supported records number: %d", new Object[]{firstSupportedNumber});
			}
		} catch (IOException ioe) {
			firstException = ioe;
		} finally {
			// Set in finally so that both success and failure are handed over to
			// getSupportedRecordsNumber.
			isFirstSupportedGetCall = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#doFakeInitialRead()
	 */
	public void doFakeInitialRead() {
		// No device query is made; only the next getSupportedRecordsNumber call sees this
		// exception, and the cached maximum keeps its value.
		firstException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstSupportedGetCall = true;
	}

	/**
	 * NO-OP
	 */
	public void poll() throws Exception {}
	
	/**
	 * NO-OP 
	 */
	protected void doGetAfterSet(int property, int parameter) throws Exception {}
}
