package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.AttributesVerifier;
import com.zalnoren.mbs.impl.services.da.common.DeviceAttributesVerifier;
import com.zalnoren.mbs.impl.services.da.common.DeviceItemAttributesVerifier;
import com.zalnoren.mbs.impl.services.da.common.TagsVerifier;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Contains some helper methods for HDMSpi package classes.
 */
public final class HDMSpiUtility {

	// Constants

	/**
	 * Prefix for device UID.
	 */
	private static final String UID_PREFIX = "hdm:"; //$NON-NLS-1$

	/**
	 * Public so other classes can strip the prefix without repeating its length; it equals 4 for
	 * "hdm:".
	 */
	public static final int UID_PREFIX_LENGTH = UID_PREFIX.length();

	private HDMSpiUtility() {
	}

	/**
	 * Creates device UID using {@link #UID_PREFIX} constant,
	 * protocol adapter name and device UID taken from HDM.
	 * 
	 * @param adapterName name of protocol adapter
	 * @param deviceSpiUID device UID from HDM
	 * @return generated device UID, concatenated in one string, interned
	 */
	public static String createDeviceUID(String adapterName, String deviceSpiUID) {
		// The result has the form "hdm:<adapterName>:<deviceSpiUID>"; adapter "zb" and SPI UID
		// "0A1" give "hdm:zb:0A1". getDeviceSpiUID relies on this exact layout.
		String uid = (UID_PREFIX + adapterName + ':' + deviceSpiUID);
		// Interning makes equal UIDs share one instance, so they can be compared and stored
		// without extra copies of the same text.
		return uid.intern();
	}

	/**
	 * Creates device SPI UID from UID taken from Access Profile and adapter name.
	 * 
	 * @param adapterName adapter name
	 * @param initialUID UID taken from Access Profile
	 * @return device SPI UID
	 */
	public static String getDeviceSpiUID(String adapterName, String initialUID) {
		// This reverses createDeviceUID by skipping the prefix, the adapter name and one
		// separator; for adapter "zb", "hdm:zb:0A1" skips 4 + 2 + 1 = 7 characters and yields
		// "0A1". A UID shorter than that throws StringIndexOutOfBoundsException.
		return initialUID.substring(UID_PREFIX_LENGTH + adapterName.length() + 1);
	}

	/**
	 * Texts for supported statuses.
	 */
	private static final String TXT_STATUS_REMOVED = "-1 (REMOVED)"; //$NON-NLS-1$
	private static final String TXT_STATUS_NOT_INITIALIZED = "0 (NOT_INITIALIZED)"; //$NON-NLS-1$
	private static final String TXT_STATUS_OFFLINE = "1 (OFFLINE)"; //$NON-NLS-1$
	private static final String TXT_STATUS_ONLINE = "2 (ONLINE)"; //$NON-NLS-1$
	private static final String TXT_STATUS_INITIALIZING = "5 (INITIALIZING)"; //$NON-NLS-1$
	private static final String TXT_STATUS_NOT_CONFIGURED = "6 (NOT_CONFIGURED)"; //$NON-NLS-1$
	private static final String TXT_STATUS_REMOVING = "7 (REMOVING)"; //$NON-NLS-1$
	private static final String TXT_STATUS_FIRMWARE_UPDATING = "8 (FIRMWARE_UPDATING)"; //$NON-NLS-1$

	/**
	 * Gets status text.
	 * 
	 * @param status status number
	 * @return number and status text
	 */
	public static String getStatusString(int status) {
		// The cases must match the codes in getStatusInternal; codes 3 and 4 are not listed in
		// either.
		switch (status) {
		case -1:
			return TXT_STATUS_REMOVED;
		case 0:
			return TXT_STATUS_NOT_INITIALIZED;
		case 1:
			return TXT_STATUS_OFFLINE;
		case 2:
			return TXT_STATUS_ONLINE;
		case 5:
			return TXT_STATUS_INITIALIZING;
		case 6:
			return TXT_STATUS_NOT_CONFIGURED;
		case 7:
			return TXT_STATUS_REMOVING;
		case 8:
			return TXT_STATUS_FIRMWARE_UPDATING;
		default:
			// Unknown codes still print their number, so logging never fails on a new status.
			return String.valueOf(status);
		}
	}

	/**
	 * Gets error text.
	 * 
	 * @param errorCode error code
	 * @param errorMessage error message
	 * @return generated string, containing error code, error text and additional information
	 */
	public static String getErrorString(int errorCode, String errorMessage) {
		// Unlike getStatusString, every code is accepted here; unknown codes appear as the bare
		// number followed by the message.
		StringBuffer buffer = new StringBuffer(64);
		buffer.append(errorCode);
		switch (errorCode) {
		case 2014: {
			buffer.append(" (DEVICE_REMOVED_LOCALLY)"); //$NON-NLS-1$
			break;
		}
		case 2002: {
			buffer.append(" (DEVICE_NOT_ACCESSIBLE)"); //$NON-NLS-1$
			break;
		}
		case 2006: {
			buffer.append(" (DEVICE_DATA_INSUFFICIENT)"); //$NON-NLS-1$
			break;
		}
		case 2007: {
			buffer.append(" (DEVICE_COMMUNICATION_ERROR)"); //$NON-NLS-1$
			break;
		}
		case 2004: {
			buffer.append(" (DEVICE_BROKEN)"); //$NON-NLS-1$
			break;
		}
		case 2008: {
			buffer.append(" (NO_PROTOCOL_ADAPTER)"); //$NON-NLS-1$
			break;
		}
		case 2009: {
			buffer.append(" (IN_DUTY_CYCLE)"); //$NON-NLS-1$
			break;
		}
		case 2013: {
			buffer.append(" (CONFIGURATION_NOT_VALID)"); //$NON-NLS-1$
			break;
		}
		case 2011: {
			buffer.append(" (CONFIGURATION_NOT_APPLIED)"); //$NON-NLS-1$
			break;
		}
		}
		// A null message is left out, so the text does not end with "null".
		if (errorMessage != null) {
			buffer.append(' ').append(errorMessage);
		}
		return buffer.toString();
	}

	/**
	 * Gets status string of device with error.
	 * 
	 * @param status device status
	 * @param error device error instance
	 * @return string, containing device status and error
	 */
	public static String getStatusString(int status, HomeDeviceError error) {
		// A null error gives only the status text, with no "with error" suffix.
		return getStatusString(status) + (error == null ? "" : " with error " + getErrorString(error.getCode(), error.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Converts device status code and error instance to internal status instance representing the device state.
	 * 
	 * @param statusCode status code
	 * @param error status error
	 * @return internal status instance
	 * @throws IllegalArgumentException if statusCode isn't valid code according to HDM specification
	 */
	public static StatusInternal getStatusInternal(int statusCode, StatusErrorInternal error) {
		StatusCodeInternal code;
		// Unlike getStatusString, an unknown status throws instead of falling back to the number.
		switch (statusCode) {
		case -1:
			code = StatusCodeInternal.REMOVED;
			break;
		case 0:
			code = StatusCodeInternal.NOT_INITIALIZED;
			break;
		case 1:
			code = StatusCodeInternal.OFFLINE;
			break;
		case 2:
			code = StatusCodeInternal.ONLINE;
			break;
		case 5:
			code = StatusCodeInternal.INITIALIZING;
			break;
		case 6:
			code = StatusCodeInternal.NOT_CONFIGURED;
			break;
		case 7:
			code = StatusCodeInternal.REMOVING;
			break;
		case 8:
			code = StatusCodeInternal.FIRMWARE_UPDATING;
			break;
		default:
			throw new IllegalArgumentException("Invalid status " + statusCode); //$NON-NLS-1$
		}
		return StatusInternal.create(code, error);
	}

	/**
	 * Converts device error to internal device error instance.
	 * 
	 * @param error HDM device error
	 * @return internal device error instance
	 */
	public static StatusErrorInternal getErrorInternal(HomeDeviceError error) {
		// A null HDM error stays null, so a status built from it carries no error.
		if (error == null)
			return null;
		boolean isPredefinedCode = true;
		int errorCode;
		// Known HDM codes are mapped to the internal numbering, for example 2002 to 1 and 2014 to
		// 9. Any other code is passed through unchanged and flagged as not predefined, so the two
		// numbering ranges are kept apart.
		switch (error.getCode()) {
		case 2014: {
			errorCode = 9;
			break;
		}
		case 2002: {
			errorCode = 1;
			break;
		}
		case 2006: {
			errorCode = 3;
			break;
		}
		case 2007: {
			errorCode = 4;
			break;
		}
		case 2004: {
			errorCode = 2;
			break;
		}
		case 2008: {
			errorCode = 5;
			break;
		}
		case 2009: {
			errorCode = 6;
			break;
		}
		case 2013: {
			errorCode = 8;
			break;
		}
		case 2011: {
			errorCode = 7;
			break;
		}
		default:
			isPredefinedCode = false;
			errorCode = error.getCode();
		}
		String errorMessage = error.getMessage();
		return StatusErrorInternal.create(isPredefinedCode, errorCode, errorMessage);
	}

	/**
	 * Converts HDM device exception to internal device exception instance.
	 * 
	 * @param hdException HDM device exception
	 * @return internal device exception instance
	 */
	public static HomeDeviceInternalException createDeviceInternalException(HomeDeviceException hdException) {
		int code;
		// Every listed code maps to itself, and the default also keeps the code, so the exception
		// code is never changed. The list only shows which codes are known.
		switch (hdException.getCode()) {
		case 1:
			code = 1;
			break;
		case 2:
			code = 2;
			break;
		case 3:
			code = 3;
			break;
		case 4:
			code = 4;
			break;
		case 5:
			code = 5;
			break;
		case 7:
			code = 7;
			break;
		case 10:
			code = 10;
			break;
		default:
			code = hdException.getCode();
		}
		// The HDM exception is kept as the cause so its stack trace is not lost.
		return new HomeDeviceInternalException(hdException.getMessage(), code, hdException);
	}

	/**
	 * Obtains array with all valid HomeDeviceSpi objects and removes invalid ones
	 * from the array list (objects which {@link HomeDeviceSpiImpl#getHomeDeviceSpi()} returns null).
	 * 
	 * @param da Device Access implementation
	 * @param deviceSpiImpls array list with HomeDeviceSpiImpl objects
	 * @return array with the SPI objects, corresponding to the HomeDeviceSpiImpl objects
	 */
	public static HomeDeviceSpi[] getDeviceSpiObjects(DACore da, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls) {
		ArrayListPool listPool = da.getPoolManager().getArrayListPool();
		// The pooled list is sized for the worst case, where every entry has an SPI object.
		ArrayList<HomeDeviceSpi> deviceSpiList = listPool.getList(deviceSpiImpls.size(), true);
		// The index only advances when nothing is removed; after remove(i) the next element has
		// moved into slot i.
		for (int i = 0; i < deviceSpiImpls.size();) {
			HomeDeviceSpiImpl deviceSpiImpl = deviceSpiImpls.get(i);
			HomeDeviceSpi deviceSpi = deviceSpiImpl.getHomeDeviceSpi();
			if (deviceSpi == null) {
				// This changes the caller's list. Afterwards it holds only entries whose SPI
				// object is not null, in the same order as the returned array.
				deviceSpiImpls.remove(i);
				continue;
			}
			deviceSpiList.add(deviceSpi);
			++i;
		}
		HomeDeviceSpi[] deviceSpiArr = new HomeDeviceSpi[deviceSpiList.size()];
		deviceSpiList.toArray(deviceSpiArr);
		// The list is cleared before it goes back to the pool, so the next user gets it empty and
		// no references to the SPI objects are kept.
		deviceSpiList.clear();
		listPool.release(deviceSpiList);
		return deviceSpiArr;
	}

	/**
	 * Obtains tags from HDM FI object.
	 * 
	 * @param item device/device class FI
	 * @param isDevice true if device FI or false if device class FI
	 * @param spiUID device SPI UID, used only for logging
	 * @param dc device class SPI UID, used only for logging
	 * @return set with obtain tags or null if there are no tags
	 */
	public static Set<String> getSpiTags(FunctionalItem item, boolean isDevice, String spiUID, String dc, String adapterName) {
		Set<?> rawTags = null;
		try {
			// Any Throwable from the adapter's item is caught, so a failing item is treated like
			// one without tags.
			rawTags = item.getTags();
		} catch (Throwable t) {
			if (HDMSpiLog.getDebugDevices()) {
				if (isDevice) {
					HDMSpiLog.debugDevices("Cannot get FI tags of HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', t); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					HDMSpiLog.debugDevices("Cannot get FI tags of DeviceClassObjectSpi '" + dc + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', t); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		// Both null and empty tag sets give null, so callers only need to check for null.
		return rawTags != null && !rawTags.isEmpty() ? TagsVerifier.verify(rawTags, LogInternal.log, HDMSpiLog.DEVICES).getTags() : null;
	}

	/**
	 * Obtains array of attributes from HDM FI object.
	 * 
	 * @param da Device Access implementation
	 * @param item device/device class FI
	 * @param isDevice true if device FI or false if device class FI
	 * @param spiUID device SPI UID, used only for logging
	 * @param dc device class SPI UID, used only for logging
	 * @return array of DA attributes
	 */
	public static DAPropertyArray<Object> getSpiAttributes(DACore da, FunctionalItem item, boolean isDevice, String spiUID, String dc, String adapterName) {
		Map<String, ?> attributes = null;
		try {
			// A failure here leaves the attributes null and is only logged when debugging, so it
			// does not stop the device from being processed.
			attributes = item.getAttributes();
		} catch (Throwable t) {
			if (HDMSpiLog.getDebugDevices()) {
				if (isDevice) {
					HDMSpiLog.debugDevices("Cannot get FI attributes of HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', t); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					HDMSpiLog.debugDevices("Cannot get FI attributes of DeviceClassObjectSpi '" + dc + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', t); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		if (attributes != null) {
			AttributesVerifier verifier;
			if (isDevice) {
				verifier = DeviceAttributesVerifier.verify(attributes, true, LogInternal.log, HDMSpiLog.DEVICES);
			} else {
				verifier = DeviceItemAttributesVerifier.verify(attributes, LogInternal.log, HDMSpiLog.DEVICES);
			}
			String errorMessage = verifier.getErrorMessage();
			if (errorMessage != null) {
				// This call is expected to throw; the return below only satisfies the compiler.
				Utility.throwIllegalArgumentException(errorMessage, HDMSpiLog.DEVICES);
				return null;
			}
			attributes = verifier.getAttributes();
		}
		// When attributes are null, either because none exist or because reading them failed, they
		// go to the property manager unverified.
		return da.getDAPropertyManager().getDAPropertyArray(attributes);
	}

}
