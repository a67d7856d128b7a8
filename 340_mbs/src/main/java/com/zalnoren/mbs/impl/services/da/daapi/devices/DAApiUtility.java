/*
 * Builds colon-separated, interned UID strings for devices, functional items and initial DCO
 * items, turns internal statuses and error codes into public DeviceStatus and DeviceError values,
 * and compares and formats them. It also gathers a device's or kernel's attributes into property
 * tables and maps internal exceptions to throwables. The item UID builders resolve each device's
 * parent through up to three sources, then recurse up the chain. Because each recursion step
 * appends after its own recursive call, the outermost ancestor's UID comes first. Every builder
 * ends with intern(), so equal UIDs are the same String instance.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.services.da.DeviceError;
import com.zalnoren.mbs.services.da.DeviceItemNotInitializedException;
import com.zalnoren.mbs.services.da.DeviceStatus;

import java.util.Hashtable;

public final class DAApiUtility {

	private DAApiUtility() {
	}

	/**
	 * Result is "da:device:<adapter>:<spiUID>"; for example, adapter "a" and SPI UID "d" give
	 * "da:device:a:d".
	 */
	private static String createDeviceUIDInternal(String adapterName, String deviceSpiUID) {
		return new StringBuilder().append("da:device:").append(adapterName).append(':').append(deviceSpiUID).toString()
				.intern();
	}

	public static String createDeviceUID(HomeDeviceSpiInternal deviceSpiInternal) {
		return createDeviceUIDInternal(deviceSpiInternal.getAdapterName(), deviceSpiInternal.getSpiUID());
	}

	public static String createDeviceUID(String adapterName, String deviceSpiUID) {
		return createDeviceUIDInternal(adapterName, deviceSpiUID);
	}

	/**
	 * Prefix is either userDeviceUID plus ':' or "da:item:<adapter>:", then the parent chain, an
	 * optional serial and dcShortName. Traces: no user UID, adapter "a", parentless device "d",
	 * serial 0, short name "x" gives "da:item:a:d:x", and serial 2 gives "da:item:a:d:2:x". With
	 * user UID "u", the same device gives "u:x", because the root's own SPI UID is dropped.
	 */
	public static String createItemUID(String userDeviceUID, OperationAddingSpiDevice operationAdding,
			HomeDeviceSpiInternal deviceSpiInternal, int nextSerialNumber, String dcShortName) {
		StringBuilder builder = new StringBuilder(32);
		if (userDeviceUID != null) {
			builder.append(userDeviceUID).append(':');
			appendUID(builder, deviceSpiInternal, true, operationAdding);
		} else {
			builder.append("da:item:");
			String adapterName = deviceSpiInternal.getAdapterName();
			builder.append(adapterName).append(':');
			appendUID(builder, deviceSpiInternal, false, operationAdding);
		}
		// A serial of zero or below adds nothing, so the first item of a kind has no number.
		if (nextSerialNumber > 0) {
			builder.append(nextSerialNumber).append(':');
		}
		builder.append(dcShortName);
		return builder.toString().intern();
	}

	/**
	 * Same layout as the overload above, but the caller supplies the device's SPI UID and parent
	 * directly, so no parent lookup is done for the device itself.
	 */
	public static String createItemUID(String userDeviceUID, OperationAddingSpiDevice operationAdding,
			String adapterName, String deviceSpiUID, HomeDeviceSpiInternal parentDeviceSpiInternal,
			int nextSerialNumber, String dcShortName) {
		StringBuilder builder = new StringBuilder(32);
		if (userDeviceUID != null) {
			builder.append(userDeviceUID).append(':');
			appendUID(builder, deviceSpiUID, parentDeviceSpiInternal, true, operationAdding);
		} else {
			builder.append("da:item:");
			builder.append(adapterName).append(':');
			appendUID(builder, deviceSpiUID, parentDeviceSpiInternal, false, operationAdding);
		}
		if (nextSerialNumber > 0) {
			builder.append(nextSerialNumber).append(':');
		}
		builder.append(dcShortName);
		return builder.toString().intern();
	}

	private static void appendUID(StringBuilder builder, HomeDeviceSpiInternal deviceSpiInternal,
			boolean hasUserDeviceUID, OperationAddingSpiDevice operationAdding) {
		// The parent is taken from getParentDeviceSpiInternal, then
		// getAddingParentDeviceSpiInternal, and only if both are null from operationAdding by the
		// parent's initial UID. This lets the chain resolve while a device is still being added.
		String deviceSpiUID = deviceSpiInternal.getSpiUID();
		HomeDeviceSpiInternal parentDeviceSpiInternal = deviceSpiInternal.getParentDeviceSpiInternal();
		parentDeviceSpiInternal = parentDeviceSpiInternal != null ? parentDeviceSpiInternal : deviceSpiInternal
				.getAddingParentDeviceSpiInternal();
		parentDeviceSpiInternal = parentDeviceSpiInternal == null && operationAdding != null ? operationAdding
				.getAddingDeviceSpiInternal(deviceSpiInternal.getParentInitialUID()) : parentDeviceSpiInternal;

		appendUID(builder, deviceSpiUID, parentDeviceSpiInternal, hasUserDeviceUID, operationAdding);
	}

	private static void appendUID(StringBuilder builder, String deviceSpiUID,
			HomeDeviceSpiInternal parentDeviceSpiInternal, boolean hasUserDeviceUID,
			OperationAddingSpiDevice operationAdding) {
		// Ancestors are written before the device's own UID, giving outermost-first order.
		if (parentDeviceSpiInternal != null) {
			appendUIDRecursion(builder, deviceSpiUID, parentDeviceSpiInternal, hasUserDeviceUID, operationAdding);
		} else if (hasUserDeviceUID) { // Parent is null
			return;
		}
		builder.append(deviceSpiUID).append(':');
	}

	private static void appendUIDRecursion(StringBuilder builder, String childDeviceSpiUID,
			HomeDeviceSpiInternal parentDeviceSpiInternal, boolean hasUserDeviceUID,
			OperationAddingSpiDevice operationAdding) {
		// Parent resolution here follows the same three-step order as in appendUID, one level
		// higher.
		String parentDeviceSpiUID = parentDeviceSpiInternal.getSpiUID();
		HomeDeviceSpiInternal parentParentDeviceSpiInternal = parentDeviceSpiInternal.getParentDeviceSpiInternal();
		parentParentDeviceSpiInternal = parentParentDeviceSpiInternal != null ? parentParentDeviceSpiInternal
				: parentDeviceSpiInternal.getAddingParentDeviceSpiInternal();
		parentParentDeviceSpiInternal = parentParentDeviceSpiInternal == null && operationAdding != null ? operationAdding
				.getAddingDeviceSpiInternal(parentDeviceSpiInternal.getParentInitialUID())
				: parentParentDeviceSpiInternal;

		// Recursion stops at the topmost ancestor, which is skipped entirely when a user UID
		// prefix is present.
		if (parentParentDeviceSpiInternal != null) {
			appendUIDRecursion(builder, parentDeviceSpiUID, parentParentDeviceSpiInternal, hasUserDeviceUID,
					operationAdding);
		} else if (hasUserDeviceUID) { // Parent is null
			return;
		}

		// Trace for parent "p": child "pc" skips it ("da:item:a:pc:x"), while child "c" keeps it
		// ("da:item:a:p:c:x").
		if (hasToAddParentDeviceSpiUID(parentDeviceSpiUID, childDeviceSpiUID)) {
			builder.append(parentDeviceSpiUID).append(':');
		}
	}

	/**
	 * An empty parent UID always yields false, because every string starts with "".
	 */
	public static boolean hasToAddParentDeviceSpiUID(String parentDeviceSpiUID, String childDeviceSpiUID) {
		return !childDeviceSpiUID.startsWith(parentDeviceSpiUID);
	}

	public static String createInitialDCOUID(HomeDeviceSpiInternal deviceSpiInternal, String dc) {
		return createInitialDCOUID(deviceSpiInternal.getAdapterName(), deviceSpiInternal.getSpiUID(), dc);
	}

	/**
	 * Unlike createItemUID, this adds no parent chain and no serial:
	 * "da:item:<adapter>:<spiUID>:<dc>".
	 */
	public static String createInitialDCOUID(String adapterName, String deviceSpiUID, String dc) {
		StringBuilder builder = new StringBuilder(64);
		builder.append("da:item:").append(adapterName).append(':').append(deviceSpiUID).append(':').append(dc);
		return builder.toString().intern();
	}

	public static Hashtable<String, Object> getFIMProperties(DeviceImpl device, HomeDeviceInternal deviceInternal) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>(16);
		// Attributes go in first, so the uid, name and tags entries written next replace
		// attributes with those keys.
		device.putAllAttributesInternal(properties);
		properties.put("uid", device.getUID());
		String name = deviceInternal.getName();
		// Hashtable rejects null values, so a null name is left out instead of stored.
		if (name != null) {
			properties.put("name", name);
		}
		properties.put("tags", device.getTags());

		return properties;
	}

	/**
	 * Same table layout as the device overload, but every value is read from the kernel.
	 */
	public static Hashtable<String, Object> getFIMProperties(FunctionalItemKernel kernel) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>(16);
		kernel.putAllAttributesInternal(properties);
		properties.put("uid", kernel.getUID());
		String name = kernel.getName();
		if (name != null) {
			properties.put("name", name);
		}
		properties.put("tags", kernel.getTags());

		return properties;
	}

	public static com.zalnoren.mbs.services.da.DeviceStatus getStatus(StatusInternal status) {
		// Each internal code maps to the public constant of the same name; any other code throws
		// IllegalArgumentException.
		switch (status.getCode()) {
		case REMOVED:
			return com.zalnoren.mbs.services.da.DeviceStatus.REMOVED;
		case NOT_INITIALIZED:
			return com.zalnoren.mbs.services.da.DeviceStatus.NOT_INITIALIZED;
		case OFFLINE:
			return com.zalnoren.mbs.services.da.DeviceStatus.OFFLINE;
		case ONLINE:
			return com.zalnoren.mbs.services.da.DeviceStatus.ONLINE;
		case INITIALIZING:
			return com.zalnoren.mbs.services.da.DeviceStatus.INITIALIZING;
		case NOT_CONFIGURED:
			return com.zalnoren.mbs.services.da.DeviceStatus.NOT_CONFIGURED;
		case REMOVING:
			return com.zalnoren.mbs.services.da.DeviceStatus.REMOVING;
		case FIRMWARE_UPDATING:
			return com.zalnoren.mbs.services.da.DeviceStatus.FIRMWARE_UPDATING;

		default:
			throw new IllegalArgumentException("Invalid status " + status.getCode().name());
		}
	}

	public static DeviceError getError(StatusErrorInternal errorInternal) {
		// A null internal error maps to a null DeviceError, meaning no error.
		return errorInternal != null ? new DeviceError(getErrorCode(errorInternal), errorInternal.getMessage()) : null;
	}

	/**
	 * Returns the error code from <code>error</code>
	 * 
	 * @param error
	 *            the error to retrieve the code
	 * @return the error code from <code>error</code>
	 */
	private static int getErrorCode(StatusErrorInternal error) {
		// Predefined codes 1 to 9 become 3000 to 3008 (for example, 4 becomes 3003). Any other
		// predefined code, and every non-predefined code, is returned unchanged.
		if (error.isPredefinedCode()) {
			switch (error.getCode()) {
			case 1:
				return 3000;
			case 2:
				return 3001;
			case 3:
				return 3002;
			case 4:
				return 3003;
			case 5:
				return 3004;
			case 6:
				return 3005;
			case 7:
				return 3006;
			case 8:
				return 3007;
			case 9:
				return 3008;
			}
		}
		return error.getCode();
	}

	/**
	 * Compares the two status: if the types or their errors codes are different, returns <code>true</code>.
	 * 
	 * @param oldStatus
	 *            the old status
	 * @param oldError
	 *            the old error
	 * @param newStatus
	 *            the new status
	 * @param newError
	 *            the new error
	 * @return <code>true</code> if the statuses are different, <code>false</code> otherwise
	 */
	public static boolean isStatusDifferent(DeviceStatus oldStatus, DeviceError oldError, DeviceStatus newStatus,
			DeviceError newError) {
		// Errors are compared by reference first, so two nulls or the same instance are equal.
		// Otherwise a null on one side or a code mismatch counts as different, and messages are
		// ignored. For example, ONLINE/null versus ONLINE with code 3001 is different.
		return oldStatus != newStatus
				|| (oldError != newError && (oldError == null || newError == null || oldError.getCode() != newError
						.getCode()));
	}

	public static String getStatusString(DeviceStatus status, DeviceError error) {
		// Example: OFFLINE with code 3001 and message "m" gives "OFFLINE with error DEVICE_BROKEN
		// m".
		return status.name() + (error == null ? "" : " with error " + getErrorString(error));
	}

	/**
	 * Generates a <code>String</code> representation for the errors code and its message.
	 * 
	 * @return a <code>String</code> representation for the errors code and its message
	 */
	public static String getErrorString(DeviceError error) {
		StringBuffer buffer = new StringBuffer(64);
		// Codes outside 3000 to 3008 add no name. Code 42 with message "x" yields " x", and with a
		// null message it yields an empty string.
		switch (error.getCode()) {
		case 3000:
			buffer.append("DEVICE_NOT_ACCESSIBLE");
			break;
		case 3001:
			buffer.append("DEVICE_BROKEN");
			break;
		case 3002:
			buffer.append("DEVICE_DATA_INSUFFICIENT");
			break;
		case 3003:
			buffer.append("DEVICE_COMMUNICATION_ERROR");
			break;
		case 3004:
			buffer.append("NO_PROTOCOL_ADAPTER");
			break;
		case 3005:
			buffer.append("IN_DUTY_CYCLE");
			break;
		case 3006:
			buffer.append("CONFIGURATION_NOT_APPLIED");
			break;
		case 3007:
			buffer.append("CONFIGURATION_NOT_VALID");
			break;
		case 3008:
			buffer.append("DEVICE_REMOVED_LOCALLY");
			break;
		}

		String errorMessage = error.getMessage();
		if (errorMessage != null) {
			buffer.append(' ').append(errorMessage);
		}
		return buffer.toString();
	}

	public static Throwable createIllegalStateException(HomeDeviceInternalException internalException) {
		// A wrapped cause is returned as-is whatever the code, so callers may receive any
		// Throwable type.
		Throwable cause = internalException.getCause();
		if (cause != null) {
			return cause;
		}
		// Code 7 gives DeviceItemNotInitializedException, codes 4 and 10 give
		// IllegalStateException, and every other code falls back to RuntimeException, each
		// carrying the internal message.
		switch (internalException.getCode()) {
		case 7:
			return new DeviceItemNotInitializedException(internalException.getMessage());

		case 4:
		case 10:
			return new IllegalStateException(internalException.getMessage());

		default:
			return new RuntimeException(internalException.getMessage());
		}
	}
}
