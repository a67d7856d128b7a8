/*
 * Base for KNX device class objects: it registers the datapoints named by annotated constants,
 * sends incoming updates by name to subclass handlers, and queues outgoing writes. The constructor
 * builds the name-to-datapoint map that every later lookup relies on. handleDatapointUpdated finds
 * an update's name by reverse lookup and calls the abstract overload, which fires property
 * changes. Writes from all instances run one at a time on a shared executor, with an optional
 * pause after each.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.CommonDeviceClassObject;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.service.KnxConfigurationService;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxFunctionalItem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKnxDeviceClassExtended extends KnxFunctionalItem implements CommonDeviceClassObject {

	private static final String LOG_FORMAT = "{}\t{}\t{}({})";
	private static final String LOG_FORMAT_NO_ARGS = "{}\t{}\t{}()";

	/**
	 * Boolean.valueOf gives true only for the text "true" in any case, so when the property is
	 * absent the post-send pause is off.
	 */
	private static final Boolean ENABLE_DELAY_AFTER_SEND = Boolean
			.valueOf(System.getProperty("welvera.domovea.device.knx.enableDelayAfterSend"));

	/**
	 * Longest allowed wait in milliseconds between queuing a write and running it, 60000 by
	 * default; a non-numeric property value makes parseLong throw while the class initializes.
	 */
	private static final long KNX_TIMEOUT = System.getProperties().containsKey("welvera.domovea.device.knx.timeout")
			? Long.parseLong(System.getProperty("welvera.domovea.device.knx.timeout"))
			: 60000;

	/**
	 * Static and single-threaded, so writes from every device instance run one after another in
	 * the order they were submitted.
	 */
	protected static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

	protected Logger logger = LoggerFactory.getLogger(AbstractKnxDeviceClassExtended.class);

	/**
	 * Holds only the datapoints whose names come from annotated fields.
	 */
	protected Map<String, Datapoint> knxDatapoints;

	/**
	 * Per-instance override of the post-send pause; null falls back to the configured default.
	 */
	private Long delayAfterSend = null;

	protected KnxDeviceClassProviderExtended provider;

	protected AbstractKnxDeviceClassExtended(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
			Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {

		// The superclass receives every supplied datapoint, but only annotated names are kept
		// locally, so a datapoint without a matching annotated field never reaches
		// handleDatapointUpdated.
		super(knxDevice, deviceItemInfo, datapoints.values().toArray(new Datapoint[0]));

		// The map must exist before the scan fills it; provider is set afterwards, so the scan
		// cannot use it.
		this.knxDatapoints = new HashMap<String, Datapoint>();
		initDatapoint(datapoints);
		this.provider = provider;

	}

	private final void initDatapoint(Map<String, Datapoint> datapoints) {
		logger.debug("initDatapoint()");

		// Walks from the concrete class up to Object, leaving Object out, so constants declared in
		// abstract parents are registered too; a value declared in several classes just puts the
		// same key again.
		for (Class<?> cls = getClass(); cls != null && !cls.equals(Object.class); cls = cls.getSuperclass()) {
			for (final Field field : cls.getDeclaredFields()) {
				initDatapoint(datapoints, field);
			}
		}
	}

	private void initDatapoint(Map<String, Datapoint> datapoints, Field field) {
		try {
			if (field.isAnnotationPresent(KnxDatapoint.class)) {
				// The instance argument is ignored for static fields; an inaccessible field throws
				// IllegalAccessException, which is logged, and the field is skipped.
				String fieldValue = (String) field.get(this);
				Datapoint datapoint = datapoints.get(fieldValue);
				// Annotated names that are missing from the supplied map are skipped, so such a
				// device simply has no entry for them.
				if (datapoint != null) {
					logger.debug("... annotated field found: {}", fieldValue);
					Datapoint dpt = datapoints.get(fieldValue);
					knxDatapoints.put(fieldValue, dpt);
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			logger.warn("Error while init datapoint for {}.", this.getClass().getName(), e);
		}
	}

	protected Datapoint getDatapoint(String dptName) {
		return knxDatapoints.get(dptName);
	}

	protected void writeToKnx(final String datapointName, final Object value) {
		final Datapoint datapoint = getDatapoint(datapointName);

		if (datapoint != null) {

			// Recorded at queue time. Example with the default timeout: a task queued at 1000 ms
			// that starts at 62000 ms exceeds 61000 and is dropped.
			final long startTime = System.currentTimeMillis();
			singleThreadExecutor.submit(() -> {
				try {
					if (System.currentTimeMillis() > startTime + KNX_TIMEOUT) {
						logger.warn(
								"KNX command was not executed, more than {} ms delay between operation and thread process ! [{}], value : [{}]",
								KNX_TIMEOUT, datapointName, value);
					} else {
						writeToKnx(datapoint, value);

						if (isDelayAfterSendEnabled()) {
							// Sleeps on the executor thread, so the pause also holds back every
							// later write queued by any instance.
							Thread.sleep(getDelayAfterSendOrDefault());
						}
					}
				} catch (HomeDeviceException hde) {
					logger.warn("HomeDeviceException thrown on write to KNX. datapointName : [{}], value : [{}]",
							datapointName, value, hde);
				} catch (InterruptedException e) {
					logger.info("delayAfterSend sleep was interrupted");
				}
			});

		} else {
			logger.warn("Unknown datapoint [{}]", datapointName);
		}
	}

	protected long getDelayAfterSendOrDefault() {
		// Uses the instance value first, then the provider's configuration service, and 0 if
		// either is missing.
		return delayAfterSend == null ? getDefaultDelayAfterSend() : delayAfterSend;
	}

	private long getDefaultDelayAfterSend() {
		KnxConfigurationService knxConfigurationService = provider != null ? provider.getKnxConfigurationService()
				: null;
		return knxConfigurationService != null ? knxConfigurationService.getDelayAfterSend() : 0;
	}

	/**
	 * Read the value on the KNX bus, unless no group address is assigned to the datapoint.
	 *
	 * @param datapoint The datapoint to read
	 * @throws HomeDeviceException
	 */
	@Override
	protected void readFromKnx(Datapoint datapoint) throws HomeDeviceException {
		logMethodCall("readFromKnx", datapoint.getDatapointInfo().getAddressesAsString());

		// An address of zero or less counts as unassigned, so the read is skipped with only a
		// debug log.
		if (datapoint.getDatapointInfo().getAddress() <= 0) {
			logReadFromImpossibleBecauseAddressIsNotConfigured(datapoint);
		} else {
			super.readFromKnx(datapoint);
		}
	}

	/**
	 * Read the value on the KNX bus, unless no group address is assigned to the datapoint.
	 *
	 * @param datapoint The datapoint to read
	 * @throws IOException
	 */
	@Override
	protected void readKnx(Datapoint datapoint) throws IOException {
		logMethodCall("readKnx", datapoint.getDatapointInfo().getAddressesAsString());

		if (datapoint.getDatapointInfo().getAddress() <= 0) {
			logReadFromImpossibleBecauseAddressIsNotConfigured(datapoint);
		} else {
			super.readKnx(datapoint);
		}
	}

	public final void readStatus() {
		logMethodCall("readStatus");
		// A failed read is logged inside readFromDatapoint and does not stop the loop.
		for (Map.Entry<String, Datapoint> entry : knxDatapoints.entrySet()) {
			readFromDatapoint(entry.getKey());
		}
	}

	public final String getDeviceUID() {
		return knxDevice.getUID();
	}

	protected void setDelayAfterSend(Long delayAfterSend) {

		// Accepts 0 to 400 inclusive: 400 is kept, while 401 or -1 throws. null always passes and
		// restores the default lookup.
		if (delayAfterSend != null && (delayAfterSend < 0 || delayAfterSend > 400)) {
			throw new IllegalArgumentException("delayAfterSend must be [0-400] (or null to reset to its default)");
		}

		this.delayAfterSend = delayAfterSend;
	}

	protected void logMethodCall(String methodName, Object... arguments) {
		if (logger.isDebugEnabled()) {
			String className = this.getClass().getSimpleName();
			String method = methodName;
			if (method == null) {
				// When no name is given, it is taken from the fourth stack frame, counting the
				// getStackTrace frame as the first.
				final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				if (stackTrace.length > 3) {
					final StackTraceElement stackTraceElement = stackTrace[3];
					method = stackTraceElement.getMethodName();
				}
			}
			if (arguments.length > 0) {
				logger.debug(LOG_FORMAT, className, getDeviceUID(), method, arguments);
			} else {
				logger.debug(LOG_FORMAT_NO_ARGS, className, getDeviceUID(), method);
			}
		}
	}

	/**
	 * Only a non-null datapoint whose name is registered reaches the subclass handler; anything
	 * else is logged as a warning.
	 */
	protected final void handleDatapointUpdated(final Datapoint datapoint, final long timestamp) {
		logMethodCall("handleDatapointUpdated", datapoint, timestamp);
		String datapointName = findDatapointName(datapoint);
		if (datapoint != null && datapointName != null) {
			handleDatapointUpdated(datapointName, datapoint, timestamp);
		} else {
			logger.warn("Null datapoint [{}] or datapointName not found [{}] (timestamp : {})", datapoint, datapointName,
					timestamp);
		}
	}

	/**
	 * Linear scan using equals; if two names map to equal datapoints, whichever one the HashMap
	 * iteration meets first wins.
	 */
	private String findDatapointName(Datapoint datapoint) {
		if (datapoint != null) {
			for (Map.Entry<String, Datapoint> entry : knxDatapoints.entrySet()) {
				if (datapoint.equals(entry.getValue())) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Should be overriden by concrete DCOs. Called when a datapoint has been updated. Handles the datapoint value and
	 * fires a property change event if necessary.
	 *
	 * @param datapointName
	 *            Datapoint name (annotated by {@link KnxDatapoint})
	 * @param datapoint
	 *            KNX Datapoint, containing the new value
	 * @param timestamp
	 *            Timestamp of the datapoint value
	 */
	protected abstract void handleDatapointUpdated(String datapointName, Datapoint datapoint, long timestamp);

	/**
	 * To be called in {@link #handleDatapointUpdated(String, Datapoint, long)} when the datapoint is not managed.
	 *
	 * @param datapoint
	 *            The unhandled datapoint
	 */
	protected final void logUnhandledDatapoint(Datapoint datapoint) {
		logger.debug("Unhandled datapoint : {}", datapoint);
	}

	/**
	 * Ask datapoint read to KNX field
	 *
	 * @param datapointName
	 *            the datapoint
	 */
	protected Datapoint readFromDatapoint(String datapointName) {
		Datapoint datapoint = getDatapoint(datapointName);

		if (datapoint != null) {
			logMethodCall("readFromDatapoint", datapoint.getDatapointInfo().getAddressesAsString());
			try {
				// Bus failures are logged and the datapoint is still returned; an unregistered
				// name returns null without any read.
				readFromKnxWithoutAck(datapoint);
			} catch (HomeDeviceException e) {
				logger.warn(e.getMessage(), e);
			}
		}

		return datapoint;
	}

	private void readFromKnxWithoutAck(Datapoint datapoint) throws HomeDeviceException {
		// Datapoints that are not read-enabled are skipped silently. The read goes straight to
		// knxDevice instead of through this class's readFromKnx override, so the address check is
		// repeated here.
		if (datapoint != null && datapoint.getDatapointInfo().isReadEnabled()) {
			if (datapoint.getDatapointInfo().getAddress() <= 0) {
				logReadFromImpossibleBecauseAddressIsNotConfigured(datapoint);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("[{}] ... send read status : {}", getDeviceUID(),
							datapoint.getDatapointInfo().getAddressesAsString());
				}
				knxDevice.readFromKnx(datapoint);
			}
		}
	}

	private void logReadFromImpossibleBecauseAddressIsNotConfigured(Datapoint datapoint) {
		// Goes through logMethodCall, so the message appears only at debug level, with its text in
		// the method-name slot.
		logMethodCall("Impossible to readFromKnx : No group address assigned to datapoint",
				datapoint);
	}

	/**
	 * Fire the property change event.
	 *
	 * @param datapoint The datapoint that changed, so the source of the property change
	 * @param propertyName
	 *            Name of the property to handle
	 * @param newValue
	 *            New value of the property
	 */
	protected <T> void firePropertyChanged(Datapoint datapoint, String propertyName, T newValue) {
		// No event is fired for a null datapoint or when the device has no admin SPI; an
		// IllegalArgumentException from the SPI is logged, not thrown.
		if (datapoint != null) {
			try {
				HomeDeviceAdminSpi hdaSpi = knxDevice.getHomeDeviceAdminSpi();
				if (hdaSpi != null)
					hdaSpi.deviceClassObjectPropertyChanged(knxDevice, this, propertyName, newValue, true);
			} catch (IllegalArgumentException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	protected void fillAttributes() {
	}

	protected boolean isDelayAfterSendEnabled() {
		// Unboxes the static flag, so the result stays fixed unless a subclass overrides this
		// method.
		return ENABLE_DELAY_AFTER_SEND;
	}
}
