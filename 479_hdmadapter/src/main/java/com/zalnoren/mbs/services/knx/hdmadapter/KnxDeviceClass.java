package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for KNX-backed device classes; holds one ReadingLock per datapoint slot so a blocking read
 * can tell the response it asked for from unsolicited bus traffic.
 */
public abstract class KnxDeviceClass extends DeviceClassInfo {
	/**
	 * Init the logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(KnxDeviceClass.class);
	/** Property for flags checking skipping. */
	private static final String PROP_SKIP_FLAGS_CHECK = "mbssh.hdm.knx.skipFlagsChecking";
	/** Flag for flags checking skipping. */
	private static final boolean SKIP_FLAG_CHECK = SECURITY.getBooleanProperty(PROP_SKIP_FLAGS_CHECK);
	/** The timeout of KNX read request. */
	public static final long KNX_READ_TIMEOUT = 1500;

	/** The "type" attribute name for device classes. */
	public static final String ATTR_TYPE = "type";

	/** The KNX device of this device class. */
	protected final KnxDevice knxDevice;
	/** The list of datapoints for this device class. */
	protected final Datapoint[] datapoints;

	/** The sync object used to handle the KNX read requests. */
	private final ReadingLock[] readingLocks;

	/**
	 * Creates a new device class.
	 *
	 * @param knxDevice
	 *            the KNX device of this device class.
	 * @param info
	 *            metadata of this device class.
	 * @param datapoints
	 *            the datapoints of this device class.
	 */
	protected KnxDeviceClass(final KnxDevice knxDevice, final DeviceClassInfo info, final Datapoint[] datapoints) {
		super(info);
		this.knxDevice = knxDevice;
		this.datapoints = datapoints;
		// The locks array runs parallel to datapoints: index i of one always matches index i of
		// the other, which getReadingLock and isReading rely on.
		this.readingLocks = datapoints != null ? new ReadingLock[datapoints.length] : null;
		if (readingLocks != null) {
			for (int i = 0; i < readingLocks.length; i++)
				readingLocks[i] = new ReadingLock();
		}
	}

	/**
	 * Gets property metadata.
	 *
	 * @param propertyName
	 *            the name of the property to get data for.
	 * @return the default metadata merged with the custom metadata, or
	 *         <code>null</code> if no metadata available.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getPropertyMetaData(final String propertyName) {
		final Map<String, Object> customMetadata = super.getPropertyMetaData(propertyName);
		final HomeDeviceAdminSpi homeDeviceAdmin = knxDevice.getHomeDeviceAdminSpi();
		final Map<String, Object> defaultMetadata = homeDeviceAdmin == null ? null
				: homeDeviceAdmin.getDefaultPropertyMetaData(getDeviceClass(), null, propertyName);
		return (Map<String, Object>) mergeMetaData(defaultMetadata, customMetadata);
	}

	/**
	 * Gets operation metadata.
	 *
	 * @param operationName
	 *            the name of the operation to get data for.
	 * @return the default metadata merged with the custom metadata, or
	 *         <code>null</code> if no metadata available.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getOperationMetaData(final String operationName) {
		final Map<String, String> customMetadata = super.getOperationMetaData(operationName);
		final HomeDeviceAdminSpi homeDeviceAdmin = knxDevice.getHomeDeviceAdminSpi();
		final Map<String, String> defaultMetadata = homeDeviceAdmin == null ? null
				: homeDeviceAdmin.getDefaultOperationMetaData(getDeviceClass(), null, operationName);
		return (Map<String, String>) mergeMetaData(defaultMetadata, customMetadata);
	}

	/**
	 * Merges metadata.
	 *
	 * A merged map containing all keys and values from both maps is returned.
	 * If a key is present in both maps, the value from the custom metadata is
	 * used.
	 *
	 * @param defaultMetadata the default metadata.
	 * @param customMetadata the custom metadata, overriding the default metadata.
	 * @return a merged map.
	 */
	static Map<String, ?> mergeMetaData(final Map<String, ?> defaultMetadata, final Map<String, ?> customMetadata) {
		if (defaultMetadata == null)
			return customMetadata;
		if (customMetadata == null)
			return defaultMetadata;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> result = new HashMap<String, Object>((Map<String, Object>) defaultMetadata);
		// Entries in the custom metadata override default entries that have the same key; a null
		// on either side returns the other map as it is, without copying it.
		result.putAll(customMetadata);
		return result;
	}

	// follows string representation, equal and hashcode methods

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder ();
		sb.append('<');
		sb.append(getDeviceClass());
		sb.append(" := ");
		sb.append(datapoints == null ? null : Arrays.asList(datapoints));
		sb.append(" @ hdm:").append(knxDevice);
		sb.append('>');
		return sb.toString();
	}

	@Override
	public final boolean equals(final Object object) {
		if (!(object instanceof KnxDeviceClass))
			return false;

		KnxDeviceClass another = (KnxDeviceClass) object;
		if (!super.equals(another))
			return false;
		if (!getDeviceClass().equals(another.getDeviceClass()))
			return false;
		if (!Arrays.equals(datapoints, another.datapoints))
			return false;

		// both null or both different than null
		if (knxDevice == null ^ another.knxDevice == null)
			return false;
		if (knxDevice != null && !knxDevice.equals(another.knxDevice))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int hashCode = 101;
		hashCode = hashCode * 13 + super.hashCode();
		hashCode = hashCode * 13 + getDeviceClass().hashCode();
		for (int i=0; datapoints != null && i < datapoints.length; i++)
			hashCode = hashCode * 13 + (datapoints[i] == null ? 0 : datapoints[i].hashCode());
		hashCode = hashCode * 13 + (knxDevice == null ? 0 : knxDevice.hashCode());
		return hashCode;
	}

	// public methods

	/**
	 * Gets all KNX addresses corresponding to configured datapoints.
	 * @return a set of all KNX addresses corresponding to configured datapoints.
	 *         The returned set is modifiable.
	 */
	public final Set<Integer> getAddresses() {
		Set<Integer> addresses = new HashSet<Integer>();
		for (int i = 0; i != datapoints.length; ++i) {
			if (datapoints[i] != null) {
				final int[] addr = datapoints[i].getDatapointInfo().getAddresses();
				if (addr != null)
					for (int ii = 0; ii < addr.length; ++ii)
						if (addr[ii] > 0)
							addresses.add(addr[ii]);
			}
		}
		return addresses;
	}

	/**
	 * Fires property change event.
	 *
	 * @param datapoint
	 *            the datapoint on which the change was performed.
	 * @param property
	 *            the property name.
	 * @param value
	 *            the new value of the property.
	 */
	public final void fireDeviceClassObjectPropertyChangedEvent(final Datapoint datapoint, final String property,
			final Object value) {

		// While a read request is pending on this datapoint, property change events are suppressed
		// here; the response path reports the value through handleDatapointUpdated instead.
		if (datapoint != null && isReading(datapoint))
			return;

		try {
			final HomeDeviceAdminSpi hdaSpi = knxDevice.getHomeDeviceAdminSpi();
			if (hdaSpi != null)
				hdaSpi.deviceClassObjectPropertyChanged(knxDevice, this, property, value);
		} catch (Exception e) {
			LOGGER.error("[KnxDeviceClass] Exception while notifying for property change: "
					+ "datapoint {}, property {} with value {}.", datapoint, property, value, e);
		}
	}

	/**
	 * Handle KNX response event.
	 *
	 * @param eventFrame the event frame.
	 * @param timestamp the event timestamp.
	 */
	public final void handleResponseEvent(final L_Data_cEMI eventFrame, final long timestamp) {
		handleWriteRespEvent(eventFrame, false, timestamp);
	}

	/**
	 * Handle KNX write event.
	 *
	 * @param eventFrame the event frame.
	 * @param timestamp the event timestamp.
	 */
	public final void handleWriteEvent(final L_Data_cEMI eventFrame, final long timestamp) {
		handleWriteRespEvent(eventFrame, true, timestamp);
	}

	private void handleWriteRespEvent(final L_Data_cEMI eventFrame, final boolean isWrite, final long timestamp) {
		final int destAddress = eventFrame.getDestination();
		// A frame is "own" when its source equals this device's address, which lets its own group
		// responses and transmit-enabled writes update datapoints regardless of the write and
		// update flags.
		final boolean isOwn = knxDevice.getAddress() == eventFrame.getSource();

		for (int i = 0; i < datapoints.length; i++) {
			Datapoint datapoint = datapoints[i];
			// Only responses count as answers to a pending read; a group write never marks the
			// datapoint as being read.
			boolean isReading = !isWrite && isReading(i);
			if (datapoint != null && isDatapointUpdated(datapoint.getDatapointInfo(), destAddress,
					SKIP_FLAG_CHECK, isOwn, isWrite, isReading)) {
				try {
					updateDatapointValue(datapoint, eventFrame);
					// Writes pass -1 so they bypass the reading lock and are handled at once;
					// responses pass the slot index so a waiting reader is counted and woken.
					notifyDatapointUpdated(datapoint, timestamp, isWrite ? -1 : i);
				} catch (DPTException e) {
					LOGGER.error("[KnxDeviceClass] Cannot update DPT value on datapoint {}" +
							" on event frame {}.", datapoint, eventFrame, e);
				}
			}
		}
	}

	/**
	 * Checks whether the configuration settings of the datapoint allow update of
	 * its value. The datapoint must have communication enabled and be assigned
	 * the group address. <br><br>
	 * The update is then allowed under these circumstances:
	 * <ul>
	 * <li>Flags checking is skipped.</li>
	 * <li>The event is from own KNX device, and it is a group response or
	 * KNX transmit is enabled.</li>
	 * <li>The event is a group write, and KNX write is enabled.</li>
	 * <li>The event is a group response, and KNX update is enabled or an
	 * asynchronous read request is ongoing.</li>
	 * </ul>
	 * Otherwise the check returns <code>false</code>.
	 *
	 * @param datapointInfo info of the datapoint to be checked.
	 * @param groupAddress KNX address to check the datapoint for.
	 * @param skipFlagsChecking whether to skip flags checking.
	 * @param isOwn whether the event is from own KNX device.
	 * @param isWrite whether is "group write" (otherwise "group response").
	 * @param isReading whether ongoing asynchronous KNX read request.
	 * @return <code>true</code> if allowed, <code>false</code> otherwise.
	 */
	private static boolean isDatapointUpdated (final DatapointInfo datapointInfo, final int groupAddress,
			final boolean skipFlagsChecking, final boolean isOwn, final boolean isWrite, final boolean isReading) {
		// Communication must be enabled and the address assigned before any flag is consulted; the
		// property mbssh.hdm.knx.skipFlagsChecking only bypasses the flag part.
		return datapointInfo.isCommunicationEnabled() && datapointInfo.hasAddress(groupAddress)
				&& (skipFlagsChecking
						|| (isOwn && (!isWrite || datapointInfo.isTransmitEnabled()))
						|| (isWrite && datapointInfo.isWriteEnabled())
						|| (!isWrite && (datapointInfo.isUpdateEnabled() || isReading)));
	}

	/**
	 * Updates the value of the datapoint according to the frame value.
	 *
	 * @param datapoint the datapoint to update.
	 * @param frame the KNX frame.
	 * @throws DPTException if an error occurs while parsing the value.
	 */
	private static void updateDatapointValue(final Datapoint datapoint, final L_Data_cEMI frame)
			throws DPTException {
		// A frame length of 1 means the value is packed into the short data byte, so only its low
		// 8 bits become a one-byte PDU; longer frames carry the payload in the long data.
		if (frame.getFrameLength() > 1)
			datapoint.getDPT().setPDU(frame.getDataLong());
		else
			datapoint.getDPT().setPDU(new byte[] { (byte) (frame.getDataShort() & 0xFF) });
	}

	private void notifyDatapointUpdated(Datapoint datapoint, long timestamp, int lockIndex) {
		// When a reader is waiting (requests above 0), the update is not handled here, since the
		// reader's own flow consumes the value; the response counter still advances and waiters
		// are woken.
		if (lockIndex != -1) {
			ReadingLock lock = readingLocks[lockIndex];
			synchronized (lock) {
				lock.responses++;
				if (lock.requests == 0) {
					// A nonzero missed count with no request pending means this response arrived
					// after its read had given up; the count is cleared so the warning appears
					// once.
					if (lock.missed > 0) {
						if (LOGGER.isWarnEnabled())
							LOGGER.warn("[KnxDeviceClass] Read request timed out, but response is " +
								"eventually received for datapoint {} ({}) @ device {}.",
								datapoint, getDeviceClass(), knxDevice);
						lock.missed = 0;
					}
					handleDatapointUpdated(datapoint, timestamp);
				}
				lock.notifyAll();
			}
		}
		else {
			handleDatapointUpdated(datapoint, timestamp);
		}
	}

	/**
	 * Handle KNX read request event. Does nothing.
	 *
	 * @param eventFrame the event frame.
	 */
	public final void handleReadEvent(final L_Data_cEMI eventFrame) {
	}

	/**
	 * Handle event, rely on given arguments to proceed.
	 *
	 * @param datapoint datapoint to be handled.
	 * @param timestamp the update timestamp.
	 */
	protected abstract void handleDatapointUpdated(Datapoint datapoint, long timestamp);

	/**
	 * Synch object to allow only one datapoint to be read per traversal.
	 */
	private static final Object READ_DATAPOINT_SYNCH = new Object ();
	/**
	 * Maximum number of retries to read a datapoint.
	 */
	private static final int READ_DATAPOINT_MAX_RETRIES = 1;

	/**
	 * Reads the value of the datapoint from the KNX bus. The method will return
	 * only after the read is reported by datapoint, Otherwise it will wait for
	 * {@value #KNX_READ_TIMEOUT} and then return. The method is synchronized on
	 * {@link #READ_DATAPOINT_SYNCH} to allow only one datapoint to be read per
	 * traversal.
	 *
	 * @param datapoint
	 *            the datapoint to read from.
	 */
	protected void readFromKnx (final Datapoint datapoint) throws HomeDeviceException {
		// The static lock is shared by all instances, so only one KNX read, across every device
		// class, is in flight at a time.
		synchronized (READ_DATAPOINT_SYNCH) {
			readFromKnx(datapoint, Time.getTick(), 0);
		}
	}

	/**
	 * Reads the value of the datapoint from the KNX bus. See
	 * {@link #readFromKnx(Datapoint)} for contracts.
	 * @param datapoint the datapoint to read from.
	 * @param start the start of the reading, for traversal time.
	 * @param retry the number of already performed retries.
	 * @throws HomeDeviceException if no address is assigned to the data point.
	 * @throws IllegalArgumentException if the datapoint is not from this instance.
	 */
	private void readFromKnx (final Datapoint datapoint, final long start, int retry) throws HomeDeviceException {
		// Addresses of 0 or below mean no group address; such a datapoint cannot be read.
		if (datapoint.getDatapointInfo().getAddress() <= 0)
			throw new HomeDeviceException(MSG_NO_GROUP_ADDRESS + datapoint, 5, null);

		final ReadingLock lock = getReadingLock(datapoint);
		if (lock == null)
			throw new IllegalArgumentException("Invalid datapoint: " + datapoint);

		int responses0 = 0;
		try {
			synchronized (lock) {
				// The response count is snapshotted before the request is sent, so a response
				// arriving before wait() is entered is still seen as a change.
				lock.requests++;
				responses0 = lock.responses;
			}
			// Read and wait for response.
			boolean isReadConfirmed = knxDevice.readFromKnx(datapoint);
			// If the device does not confirm sending the read, the method returns without waiting.
			if (isReadConfirmed) {
				synchronized (lock) {
					long timeout = KNX_READ_TIMEOUT;
					long end = Time.getTick() + timeout;
					// The loop guards against spurious wakeups and recomputes the remaining time
					// from a fixed end tick, so the total wait stays at KNX_READ_TIMEOUT, 1500 ms,
					// per attempt.
					while (lock.responses == responses0 && timeout > 0L) {
						try { lock.wait(timeout); }
						catch (Exception e) {
							LOGGER.error("[KnxDeviceClass] Reading is interrupted, datapoint {} ({})" +
									" @ device {}.", datapoint, getDeviceClass(), knxDevice, e);
							// The interruption is logged and the read ends; requests is still
							// decremented in the finally block.
							return;
						}
						timeout = end - Time.getTick();
					}
					if (lock.responses == responses0) {
						lock.missed++ ;
						// With READ_DATAPOINT_MAX_RETRIES at 1, a timed out read is sent at most
						// twice, so the caller may block about 3000 ms. The retry runs while this
						// lock is held, which is allowed because Java monitors are reentrant.
						if (retry < READ_DATAPOINT_MAX_RETRIES) {
							retry++ ;
							readFromKnx(datapoint, start, retry);
						}
						else {
							LOGGER.warn("[KnxDeviceClass] No response received for datapoint {} ({})" +
									" @ device {}.", datapoint, getDeviceClass(), knxDevice);
						}
					}
					else if (LOGGER.isTraceEnabled()) {
						// Elapsed time is measured from the first attempt's start, so retries are
						// included.
						LOGGER.debug("[KnxDeviceClass] Reading datapoint {} ({}) @ device {} took {} ms.",
								datapoint, getDeviceClass(), knxDevice, String.valueOf(Time.getTick() - start));
					}
				}
			}
		} finally {
			synchronized (lock) {
				// Requests must be decremented on every exit path, or isReading stays true and
				// property change events for this datapoint are silenced forever.
				lock.requests--;
			}
		}
	}

	/**
	 * Reads the value of the datapoint from the KNX bus. See
	 * {@link #readFromKnx(Datapoint)} for contracts.
	 *
	 * @param datapoint
	 *            the datapoint to read from.
	 * @throws IOException if no address is assigned to the data point.
	 * @throws IllegalArgumentException if the datapoint is not from this instance.
	 */
	protected void readKnx (final Datapoint datapoint) throws IOException {
		// Same protocol as readFromKnx, but failures surface as IOException instead of
		// HomeDeviceException.
		synchronized (READ_DATAPOINT_SYNCH) {
			readKnx(datapoint, Time.getTick(), 0);
		}
	}
	private void readKnx (final Datapoint datapoint, final long start, int retry) throws IOException {
		if (datapoint.getDatapointInfo().getAddress() <= 0)
			throw new IOException(MSG_NO_GROUP_ADDRESS + datapoint);

		final ReadingLock lock = getReadingLock(datapoint);
		if (lock == null)
			throw new IllegalArgumentException("Invalid datapoint: " + datapoint);

		int responses0 = 0;
		try {
			synchronized (lock) {
				lock.requests++;
				responses0 = lock.responses;
			}
			// Read and wait for response.
			boolean isReadConfirmed = knxDevice.readKnx(datapoint);
			if (isReadConfirmed) {
				synchronized (lock) {
					long timeout = KNX_READ_TIMEOUT;
					long end = Time.getTick() + timeout;
					while (lock.responses == responses0 && timeout > 0L) {
						try { lock.wait(timeout); }
						catch (Exception e) {
							LOGGER.error("[KnxDeviceClass] Reading is interrupted, datapoint {} ({})" +
									" @ device {}.", datapoint, getDeviceClass(), knxDevice, e);
							return;
						}
						timeout = end - Time.getTick();
					}
					if (lock.responses == responses0) {
						lock.missed++ ;
						if (retry < READ_DATAPOINT_MAX_RETRIES) {
							retry++ ;
							readKnx(datapoint, start, retry);
						}
						else {
							LOGGER.warn("[KnxDeviceClass] No response received for datapoint {} ({})" +
									" @ device {}.", datapoint, getDeviceClass(), knxDevice);
						}
					}
					else if (LOGGER.isTraceEnabled()) {
						LOGGER.debug("[KnxDeviceClass] Reading datapoint {} ({}) @ device {} took {} ms.",
								datapoint, getDeviceClass(), knxDevice, String.valueOf(Time.getTick() - start));
					}
				}
			}
		} finally {
			synchronized (lock) {
				lock.requests--;
			}
		}
	}

	/**
	 * Writes the value of the datapoint to the KNX bus.
	 *
	 * @param datapoint
	 *            the datapoint to write from.
	 * @param value
	 *            the value to write to the bus.
	 * @throws HomeDeviceException if no address is assigned to the data point or
	 * if the value could not be converted to datapoint compatible.
	 */
	protected void writeToKnx (final Datapoint datapoint, final Object value) throws HomeDeviceException {
		if (datapoint.getDatapointInfo().getAddress() <= 0)
			throw new HomeDeviceException(MSG_NO_GROUP_ADDRESS + datapoint, 5, null);
		try {
			// Datapoint will check and throw exception if value must not/cannot be sent to external bus.
			datapoint.setValue(value);
			knxDevice.writeToKnx(datapoint);
		} catch (DPTException e) {
			throw new HomeDeviceException(e.getMessage(), 2, e);
		}
	}

	private static final String MSG_NO_GROUP_ADDRESS = "No group address assigned to data point: ";
	/**
	 * Writes the value of the datapoint to the KNX bus.
	 *
	 * @param datapoint
	 *            the datapoint to write from.
	 * @param value
	 *            the value to write to the bus.
	 * @throws IOException if no address is assigned to the data point or if
	 * the value could not be converted to datapoint compatible.
	 */
	protected void writeKnx(final Datapoint datapoint, final Object value) throws IOException {
		if (datapoint.getDatapointInfo().getAddress() <= 0)
			throw new IOException(MSG_NO_GROUP_ADDRESS + datapoint);
		try {
			// Datapoint will check and throw exception if value must not/cannot be sent to external bus.
			datapoint.setValue(value);
			knxDevice.writeKnx(datapoint);
		} catch (DPTException e) {
			// The DPTException is kept as the cause; IOException gets it through initCause.
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * The parameter reader values waiting synchronizer.
	 */
	private static class ReadingLock {
		/** The number of requests issued for the data point. */
		int requests;
		/** The number of reported values for the data point. */
		int responses;
		/** The number of missed/timed out reads for the data point. */
		int missed;
	}

	// static helper methods

	/**
	 * Gets the double value of the datapoint. If value is missing (e.g., reading failed) NaN is returned.
	 *
	 * @param dp
	 *            the datapoint to get the value from.
	 * @return the datapoint double value converted internal.
	 */
	public static double getDoubleValue(final Datapoint dp) {
		Object value = dp.getValue();
		// Any non-null value must be a Number, or a ClassCastException is thrown.
		return value == null ? Double.NaN : ((Number) value).doubleValue();
	}

	/**
	 * Gets the boolean value of the datapoint. Use only on DPT presented
	 * as boolean conditions.
	 *
	 * @param dp
	 *            the datapoint to get the value from.
	 * @return the boolean value; <code>false</code> if the value is missing.
	 */
	@SuppressWarnings("boxing")
	public static boolean getBooleanValue(final Datapoint dp) {
		final Object value = dp.getValue();
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).longValue() != 0L;
		// Values that are neither Boolean nor Number are parsed from their string form.
		return DPTUtility.booleanValue(value.toString());
	}

	/**
	 * Removes a specified character from metadata access data.
	 *
	 * @param metadata metadata to remove access data from.
	 * @param toRemove the character to remove from access data.
	 */
	public static void removeFromAccess(final Map<String, Object> metadata, final char toRemove) {
		if (metadata != null) {
			String access = (String) metadata.get("access");
			if (access != null) {
				// Only the first occurrence of the character is removed; for example, access "rwe"
				// with 'w' becomes "re".
				final int w = access.indexOf(toRemove);
				if (w != -1) {
					StringBuilder sb = new StringBuilder(access);
					metadata.put("access", sb.deleteCharAt(w).toString());
				}
			}
		}
	}

	/**
	 * Does nothing.
	 *
	 * @param properties the table with properties.
	 * @deprecated
	 */
	@Deprecated
	public final void fillProperties(final Map<String, String> properties) {
	}

	/**
	 * Does nothing.
	 *
	 * @param properties
	 *            the table with metadata.
	 * @return always <code>false</code>.
	 * @deprecated
	 */
	@Deprecated
	public final boolean updateProperties(final Map<String, String> properties) {
		return false;
	}

	private ReadingLock getReadingLock(Datapoint datapoint) {
		// The lookup compares references, not equals, so an equal datapoint from another instance
		// gets no lock and readFromKnx rejects it.
		for (int i = 0; i < datapoints.length; i++)
			if (datapoints[i] == datapoint)
				return readingLocks[i];
		return null;
	}

	private boolean isReading(Datapoint datapoint) {
		for (int i=0; i < datapoints.length; i++)
			if (datapoints[i] == datapoint)
				return isReading(i);
		return false;
	}

	private boolean isReading(int readingLockIndex) {
		final ReadingLock lock = readingLocks[readingLockIndex];
		synchronized (lock) {
			return lock.requests > 0;
		}
	}
}
