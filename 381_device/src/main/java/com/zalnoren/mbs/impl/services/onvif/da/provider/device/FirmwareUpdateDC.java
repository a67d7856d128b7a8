/*
 * Runs an HTTP firmware upgrade for an ONVIF device and publishes its progress as the single
 * status property, alongside the device's firmware version attribute. start moves the status to
 * PENDING and hands a FirmwareUpdateThread to the thread pool. That worker is given this object,
 * and the public updateStatusProgress and notifyFinished methods take progress and the final
 * result; cancel stops the worker and marks the status CANCELED. start, cancel and notifyFinished
 * replace the status under a lock, and each change is pushed to the home device through
 * propertyChanged after the lock is released.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.device;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateState;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdateDC extends AbstractItem implements FirmwareUpdate
{
	private static final String LOG_PID = "mbs.onvif.da.items.provider.device.firmwareupdate";

	private final Log log;

	private final static String PROPERTIES[] = new String[] { "status" }; //$NON-NLS-1$
	private final static String OPERATIONS[] = new String[] { "start", "cancel" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Error codes carried in the status: 0 for pending, running and HTTP 200, -1 for canceled,
	 * 1001 when an exception is reported, and 3000 plus the HTTP code otherwise.
	 */
	private final static int ERROR_CODE_CANCELED = -1;
	private final static int ERROR_CODE_PENDING = 0;
	private final static int ERROR_CODE_RUNNING = 0;
	private final static int ERROR_CODE_IOEXCEPTION = 1001;
	private final static int ERROR_CODE_HTTP_OK_200 = 0;
	private final static int ERROR_CODE_HTTP_ERROR_CODE = 3000;

	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final HashSet<String> tags = new HashSet<String>();

	private DeviceService onvifService;
	private OnvifDevice onvifDevice;
	/**
	 * Guards the status transitions in start, cancel and notifyFinished.
	 */
	private final Lock lock = new ReentrantLock();
	private FirmwareUpdateStatus status = null;
	private FirmwareUpdateThread firmwareUpdateThread;
	private String currentUrl;
	private ThreadPoolManager threadPoolManager;
	private DeviceItemsProvider provider;

	public FirmwareUpdateDC(DeviceService onvifService, OnvifDevice onvifDevice, ThreadPoolManager threadPoolManager, DeviceItemsProvider provider) {

		super(FirmwareUpdate.class.getName(), PROPERTIES, OPERATIONS, "DeviceService");

		this.onvifService = onvifService;
		this.onvifDevice = onvifDevice;
		this.threadPoolManager = threadPoolManager;
		this.provider = provider;

		// Every message from this object starts with the firmware-update tag and the device id in
		// brackets.
		log = new Log(LoggerFactory.getLogger(LOG_PID), "[ONVIF Firmware Update] [".concat(onvifDevice.getID()).concat("]"));

		this.attributes.put("onvif.service", "Device Service");
		this.attributes.put("firmware.version", onvifDevice.getFirmwareVersion());
	}

	@Override
	public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		super.setDeviceSpi(customHomeDevice);

		// initialize firmware version on setting HomeDevice to be valid in any case
		Map<String, String> props = new HashMap<String, String>();
		// Published when the device SPI is attached, so the home device carries the firmware
		// version even before any update runs.
		props.put("firmware.version", onvifDevice.getFirmwareVersion());
		customHomeDevice.homeDevicePropertiesChanged(props);
	}

	@Override
	public Map<String, ?> getAttributes() {
		return this.attributes;
	}

	@Override
	public Set<String> getTags() {
		return this.tags;
	}

	@Override
	public FirmwareUpdateStatus getStatus() throws IOException {
		return status;
	}

	@Override
	public void start(String url) throws IOException {

		lock.lock();
		try {
			// A second start while PENDING or RUNNING throws IllegalStateException; after
			// SUCCEEDED, FAILED or CANCELED a new run is allowed.
			if (status != null && 
					(status.getState() == FirmwareUpdateState.PENDING ||
					status.getState() == FirmwareUpdateState.RUNNING)) {

				log.debug("FirmwareUpdate already started");
				throw new IllegalStateException("Already started.");
			}

			status = new FirmwareUpdateStatus(url, FirmwareUpdateState.PENDING, (byte) ERROR_CODE_PENDING, ERROR_CODE_PENDING, null);
			currentUrl = url;
		} finally {
			lock.unlock();
		}

		// The notification and the thread start happen outside the lock, and the listener sees
		// PENDING before the worker is even submitted.
		propertyStatusChanged(status);

		startFirmwareUpdateThread(currentUrl);
	}

	private void startFirmwareUpdateThread(String urlStr) {

		// The cache is read at this moment, so a cache bound or unbound later does not reach this
		// run; hd is the device SPI set through setDeviceSpi.
		firmwareUpdateThread = new FirmwareUpdateThread(urlStr, onvifDevice, this, onvifService, provider.getCacheService(), hd, log);
		threadPoolManager.execute(firmwareUpdateThread, 5, "ONVIF FirmwareUpdate for device " + onvifDevice.getID());

		log.info("FirmwareUpdate thread started.");
	}

	@Override
	public void cancel() throws IOException {

		lock.lock();
		try {

			// Cancelling when there has been no run, or when the run has already finished, is a
			// silent no-op.
			if (status == null ||
					(status.getState() != FirmwareUpdateState.PENDING &&
					status.getState() != FirmwareUpdateState.RUNNING)) {

				return;
			}

			if (firmwareUpdateThread != null) {
				firmwareUpdateThread.cancel();
			}

			// The progress of the last status is kept, so the listener sees how far the run got.
			status = new FirmwareUpdateStatus(currentUrl, FirmwareUpdateState.CANCELED, status.getProgress(), ERROR_CODE_CANCELED, null);
		} finally {
			lock.unlock();
		}

		propertyStatusChanged(status);
	}

	public void notifyFinished(String urlStr, int progress, int httpResponseCode, String responseMessage, Throwable ioExc) {

		log.info("Firmware Update notifyFinished progress={}, responseCode={}, responseMessage={}", progress, httpResponseCode, responseMessage);
		lock.lock();

		String errorMessage = responseMessage;
		// Example: 200 gives code 0 and state SUCCEEDED; 404 gives 3404 and FAILED; an exception
		// overrides the code with 1001, but the state still follows the HTTP code alone.
		int defaultErrorCode = (httpResponseCode == 200) ? ERROR_CODE_HTTP_OK_200 : (ERROR_CODE_HTTP_ERROR_CODE + httpResponseCode);
		int errorCode = defaultErrorCode;
		try {

			if (ioExc != null) {
				errorCode = ERROR_CODE_IOEXCEPTION;
				errorMessage = responseMessage + ", because: " + ioExc.getMessage();
			}

			status = new FirmwareUpdateStatus(urlStr, (httpResponseCode == 200) ? FirmwareUpdateState.SUCCEEDED : FirmwareUpdateState.FAILED,
					(byte) progress, errorCode, errorMessage);
		} finally {
			lock.unlock();
		}

		propertyStatusChanged(status);
	}

	public void updateStatusProgress(String url, byte progress, boolean upload) {

		FirmwareUpdateStatus newStatus;
		// Valid input 0..100 is halved into one half of the overall range: download maps to 0..50,
		// upload to 50..100.
		if (progress >= 0 && progress <= 100) {

			progress = convertProgressPercentage(progress, upload);
			newStatus = new FirmwareUpdateStatus(url, FirmwareUpdateState.RUNNING, progress, ERROR_CODE_RUNNING, null);
		} else {

			String errorMessage = "Invalid status progress percentage: " + progress;
			log.error(errorMessage, new Exception(errorMessage));
			// Out-of-range input keeps the state RUNNING but carries the raw value and an error
			// message instead of failing the run.
			newStatus = new FirmwareUpdateStatus(url, FirmwareUpdateState.RUNNING, progress, ERROR_CODE_RUNNING, errorMessage);
		}

		status = newStatus;

		propertyStatusChanged(newStatus);
	}

	/**
	 * Example: 80 during download gives 40, and during upload 50 + 40 = 90; integer division drops
	 * the remainder, so 99 gives 49 or 99.
	 */
	public static byte convertProgressPercentage(byte percentage, boolean upload) {

		byte half = (byte) (percentage / 2);
		byte offset = (byte) (upload ? 50 : 0);
		return (byte) (offset + half);
	}

	protected void propertyStatusChanged(FirmwareUpdateStatus newStatus) {

		log.debug("FirmwareUpdate status changed: state={}, progress={}, errorCode={}, errorMessage={}",
				newStatus.getState(), newStatus.getProgress(),
				newStatus.getErrorCode(), newStatus.getErrorMessage());

		// PROPERTIES[0] is status, the only property of this object.
		super.propertyChanged(PROPERTIES[0], newStatus);
	}

	/*
	 * ******************* Log wrapper *******************
	 */
	class Log
	{
		private final Logger logOrig;
		private final String prefix;

		private Log(Logger logOrig, String prefix) {
			this.logOrig = logOrig;
			this.prefix = prefix;
		}

		void error(String message, Object... params) {
			// The prefix and a space are prepended to the SLF4J format string, so the placeholders
			// in the message still bind to params.
			String format = prefix.concat(" ").concat(message);
			logOrig.error(format, params);
		}

		void debug(String message, Object... params) {
			String format = prefix.concat(" ").concat(message);
			logOrig.debug(format, params);
		}

		void info(String message, Object... params) {
			String format = prefix.concat(" ").concat(message);
			logOrig.info(format, params);
		}
	}
}
