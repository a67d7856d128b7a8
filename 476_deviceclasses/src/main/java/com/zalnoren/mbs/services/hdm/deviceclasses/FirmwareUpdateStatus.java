package com.zalnoren.mbs.services.hdm.deviceclasses;

import java.util.Iterator;
import java.util.Map;

/**
 * The status of a firmware update that has been initiated for the Home Device.
 */
@Deprecated
public class FirmwareUpdateStatus implements Comparable{
    
	/**
	 * The status of a firmware update request that is waiting to be processed.
	 */
	public static final int STATUS_PENDING = 0;
	
	/**
	 * The status of an active firmware update. There is currently a firmware update process transferring and/or installing the firmware for the Home Device.
	 */
	public static final int STATUS_RUNNING = 1;
	
	
	/**
	 * The status of a firmware update that has been canceled by the service provider.
	 */
	public static final int STATUS_CANCELED = 2;
	
	
	/**
	 * The status of a firmware update that has been failed as a result of an error that is reported by the Home Device.
	 */
	public static final int STATUS_FAILED = 3;
	
	
	/**
	 * The status of a successful firmware update.
	 */
	public static final int STATUS_SUCCESSFUL = 4;
	
	
	/**
	 * Indicates that no error is reported by the Home Device. This might be also the error code for a successful update.
	 */
	public static final int ERROR_CODE_NO_ERROR = 0;
	
	
	/**
	 * Indicates that the firmware image that has been reported as a cause of the error is not correct(e.g. a wrong version of firmware). 
	 */
	public static final int ERROR_CODE_INVALID_IMAGE = 1;
	
	
	/**
	 * Indicates that the firmware update process has been aborted by the server.
	 */
	public static final int ERROR_CODE_SERVER_ABORT = 2;
	
	
	/**
	 * Indicates that the firmware update process has been aborted by the Home Device because of an internal problem.
	 */
	public static final int ERROR_CODE_CLIENT_ABORT = 3;
	
	
	/**
	 * Indicates that an authentication has been failed by the Home Device.
	 */
	public static final int ERROR_CODE_AUTHENTICATION_FAILED = 4;
	
	
	/**
	 * Indicates that the firmware version that has been reported by the error is not higher than the current one.
	 */
	public static final int ERROR_CODE_NOT_UPGRADABLE = 5;
	
    /**
     * requestId and location are never null after construction, because the constructor rejects
     * null for both; compareTo, equals and hashCode dereference them without a check.
     */
    private String requestId;
	private int status;
	private String location;
	private byte progress;
	private long timestamp;
	/**
	 * The map is stored as given, not copied, so later changes by the caller show through
	 * getParameters and alter comparisons.
	 */
	private Map<String, String> parameters;
	private int errorCode;
	private String errorMessage;
	/**
	 * Caches the hash; 0 means not yet computed, so a status whose real hash is 0 recomputes it on
	 * every call.
	 */
	private int hashCode;
    
	/**
	 * Stamps the status with the current wall-clock time in milliseconds.
	 */
	public FirmwareUpdateStatus(String requestId, int status, String location, byte progress, Map<String, String> parameters, int errorCode, String errorMessage) {
        this(requestId, status, location, progress, System.currentTimeMillis(), parameters, errorCode, errorMessage);
	}
	
	
    public FirmwareUpdateStatus(String requestId, int status, String location, byte progress, long timestamp, Map<String, String> parameters, int errorCode, String errorMessage) {
    	// Validation runs before any field is set, so a rejected argument leaves no partly built
    	// object. errorCode, errorMessage, parameters and timestamp are not checked.
    	validateRequestId(requestId);
    	validateStatus(status);
    	validateLocation(location);
    	validateProgress(progress);
    	
        this.requestId = requestId;
		this.status = status;
		this.location = location;
		this.progress = progress;
		this.timestamp = timestamp;
		this.parameters = parameters;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
    }
    
    public String getRequestId() {
        return requestId;
    }
	
	
	/**
	 * Returns the location of the firmware.
	 * 
	 * @return the firmware location.
	 */
	public String getLocation() {
		return location;
	}
	
	/**
	 * Returns the progress of the firmware update process.
	 * 
	 * @return the percentage of the firmware update process represented as a value from 0 to 100. If the status is {@link #STATUS_SUCCESSFUL}, {@link #STATUS_FAILED} or {@link #STATUS_CANCELED} the progress is ignored.
	 */
	public byte getProgress() {
		return progress;
	}
	
	
	/**
	 * Returns the last time the update status has been modified.
	 * <br>
	 * This is the difference, measured in milliseconds, between the last modification time and midnight, January 1, 1970 UTC.
	 * 
	 * @return the last modification time of the update status.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	
    /**
	 * Returns the current firmware update status.
	 * 
	 * @return one of the status codes : {@link #STATUS_CANCELED}, {@link #STATUS_FAILED}, {@link #STATUS_PENDING}, {@link #STATUS_RUNNING} and {@link #STATUS_SUCCESSFUL}.
	 */
	public int getStatus() {
		return status;
	}
	
	
	/**
	 * Returns a map of parameters that are related to the status.
	 * 
	 * @return the parameters.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}
	
	
	/**
	 * Returns the firmware update error code.
	 * 
	 * @return one of the possible error codes: 
	 * 		{@link #ERROR_CODE_AUTHENTICATION_FAILED}, 
	 * 		{@link #ERROR_CODE_CLIENT_ABORT}, 
	 * 		{@link #ERROR_CODE_INVALID_IMAGE}, 
	 * 		{@link #ERROR_CODE_NO_ERROR}, 
	 * 		{@link #ERROR_CODE_NOT_UPGRADABLE},
	 * 		{@link #ERROR_CODE_SERVER_ABORT}.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	
	/**
	 * This is an optional error message related to the firmware update error.
	 * 
	 * @return the error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * The ordering depends on the argument type: a String is matched against requestId ignoring
	 * case, an Integer or Long against status, a Byte against progress, and a Map field by field.
	 * Any other type, including null, yields -1. The result is therefore not symmetric with the
	 * other type's own compareTo.
	 */
	public int compareTo(Object o) {
		if (o instanceof FirmwareUpdateStatus) {
			return compareToStatus((FirmwareUpdateStatus)o);
		}
		if (o instanceof String) {
			return requestId.compareToIgnoreCase(getStringValue(o));
		}
		if (o instanceof Integer || o instanceof Long) {
			// A Long is narrowed with intValue, so values beyond the int range wrap before they
			// are compared.
			return compareIntValues(status, ((Number)o).intValue());
		}
		if (o instanceof Map) {
			return compareToMap((Map)o);
		}
		if (o instanceof Byte) {
			return compareByteValues(progress, (Byte)o);
		}
		return -1;
	}



	/**
	 * Only keys present with a non-null value take part. Fields are compared in the order
	 * requestId, status, progress, timestamp, location, parameters, errorCode and errorMessage,
	 * and the first difference wins. An empty map compares as 0.
	 */
	private int compareToMap(Map other) {
		int result = 0;
		Object otherValue = other.get("requestId");
		if (otherValue != null) {
			result = requestId.compareToIgnoreCase(getStringValue(otherValue));
			if (result != 0) {
				return result;
			}
		}
		otherValue = other.get("status");
		if (otherValue != null) {
			result = compareInt(status, otherValue);
			if (result != 0) {
				return result;
			}
		}
		otherValue = other.get("progress");
		if (otherValue != null) {
			result = compareByte(progress, otherValue);
			if (result != 0) {
				return result;
			}
		}
		otherValue = other.get("timestamp");
		if (otherValue != null) {
			result = compareLong(timestamp, otherValue);
			if (result != 0) {
				return result;
			}
		}
		otherValue = other.get("location");
		if (otherValue != null) {
			result = location.compareToIgnoreCase(getStringValue(otherValue));
			if (result != 0) {
				return result;
			}
		}
		otherValue = other.get("parameters");
		// Unlike the other keys, a parameters value that is not a Map is ignored rather than
		// answered with -1.
		if (otherValue instanceof Map) {
			result = compareMap(parameters, (Map)otherValue);
			if (result != 0) {
				return result;
			}
		}
		otherValue = other.get("errorCode");
		if (otherValue != null) {
			result = compareInt(errorCode, otherValue);
			if (result != 0) {
				return result;
			}
		}
		otherValue = other.get("errorMessage");
		if (otherValue != null) {
			// A null errorMessage sorts before any supplied message.
			if (errorMessage == null) {
				return -1;
			}
			return errorMessage.compareToIgnoreCase(getStringValue(otherValue));
		}
		return 0;
	}



	/**
	 * requestId is compared case-sensitively here, while compareTo(String), compareToMap and
	 * equals(String) ignore case, so two statuses whose ids differ only in case are unequal to
	 * each other but equal to the same String.
	 */
	private int compareToStatus(FirmwareUpdateStatus other) {
		if (this == other) {
			return 0;
		}
		int result = requestId.compareTo(other.requestId);
		if (result != 0) {
			return result;
		}
		result = compareIntValues(status, other.status);
		if (result != 0) {
			return result;
		}
		result = compareByteValues(progress, other.progress);
		if (result != 0) {
			return result;
		}
		result = compareLongValues(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		result = location.compareToIgnoreCase(getStringValue(other.location));
		if (result != 0) {
			return result;
		}
		result = compareMap(parameters, other.parameters);
		if (result != 0) {
			return result;
		}
		result = compareIntValues(errorCode, other.errorCode);
		if (result != 0) {
			return result;
		}
		return compareStringValues(errorMessage, other.errorMessage);
	}
	
	
	/**
	 * A Number is narrowed with byteValue, so 300 becomes 44 before the comparison. A string that
	 * does not parse, or any other type, gives -1.
	 */
	private static int compareByte(byte thisByte, Object other) {
		byte otherByte;
		if (other instanceof Number) {
			otherByte = ((Number)other).byteValue();
		} else if (other instanceof String) {
			try {
            	otherByte = Byte.parseByte(getStringValue(other));
            } catch (NumberFormatException ex) {
            	return -1;
            }
		} else {
			return -1;
		}
		return compareByteValues(thisByte, otherByte);
	}
	
	
	/**
	 * Strings are parsed as decimal with Integer.parseInt after trimming; unparsable input gives
	 * -1 rather than an exception.
	 */
	private static int compareInt(int thisInt, Object other) {
		int otherInt;
		if (other instanceof Number) {
			otherInt = ((Number)other).intValue();
		} else if (other instanceof String) {
			try {
            	otherInt = Integer.parseInt(getStringValue(other));
            } catch (NumberFormatException ex) {
            	return -1;
            }
		} else {
			return -1;
		}
		return compareIntValues(thisInt, otherInt);
	}
	
	
	private static int compareLong(long thisLong, Object other) {
		long otherLong;
		if (other instanceof Number) {
			otherLong = ((Number)other).longValue();
		} else if (other instanceof String) {
			try {
            	otherLong = Long.parseLong(getStringValue(other));
            } catch (NumberFormatException ex) {
            	return -1;
            }
		} else {
			return -1;
		}
		return compareLongValues(thisLong, otherLong);
	}


	/**
	 * null sorts before any map, then a smaller map before a larger one. Maps of equal size
	 * compare entry by entry in this map's iteration order, and a key missing from the other map
	 * makes this one greater. The result can therefore depend on iteration order.
	 */
	private static int compareMap(Map<String, String> thisMap, Map<String, String> otherMap) {
		if (thisMap == null) {
			return otherMap != null ? -1 : 0;
		}
		if (otherMap == null) {
			return 1;
		}
		int result = compareIntValues(thisMap.size(), otherMap.size());
		if (result != 0) {
			return result;
		}
		Iterator<Map.Entry<String, String>> thisEntriesIter = thisMap.entrySet().iterator();
		while (thisEntriesIter.hasNext()) {
			Map.Entry<String, String> thisEntry = thisEntriesIter.next();
			if (!otherMap.containsKey(thisEntry.getKey())) {
				return 1;
			}
			result = compareStringValues(thisEntry.getValue(), otherMap.get(thisEntry.getKey()));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
	
	
	/**
	 * Trims surrounding whitespace, so " abc " matches "abc" in the case-insensitive comparisons.
	 */
	private static String getStringValue(Object object) {
		return object == null ? null : object.toString().trim();
	}
	
	
	private static int compareIntValues(int thisValue, int otherValue) {
		return thisValue < otherValue ? -1 : (thisValue > otherValue ? 1 : 0);
	}
	
	
	private static int compareByteValues(byte thisValue, byte otherValue) {
		return thisValue < otherValue ? -1 : (thisValue > otherValue ? 1 : 0);
	}
	
	
	private static int compareLongValues(long thisValue, long otherValue) {
		return thisValue < otherValue ? -1 : (thisValue > otherValue ? 1 : 0);
	}
	
	
	/**
	 * null sorts first. Only the other value is trimmed; this value is compared as it is.
	 */
	private static int compareStringValues(String thisValue, String otherValue) {
		if (thisValue == null) {
			return otherValue != null ? -1 : 0;
		}
		if (otherValue == null) {
			return 1;
		}
		return thisValue.compareToIgnoreCase(getStringValue(otherValue));
	}
	
	
	private static void validateRequestId(String requestId) {
		if (requestId == null) {
			throw new IllegalArgumentException("The firmware update request identifier is missing.");
		}
	}
	
	
    private static void validateStatus(int status) {
    	switch(status) {
    		case STATUS_CANCELED:
    		case STATUS_FAILED:
    		case STATUS_PENDING:
    		case STATUS_RUNNING:
    		case STATUS_SUCCESSFUL:
    			return;
    		default:
    			throw new IllegalArgumentException("An unknown firmware update status code: " + status);
    	}
	}
    
    
    private static void validateLocation(String location) {
		if (location == null) {
			throw new IllegalArgumentException("The firmware location is missing.");
		}
	}
    
    
    private static void validateProgress(byte progress) {
    	// Progress is a percentage, so only 0 to 100 inclusive is accepted.
    	if (progress < 0 || progress > 100) {
    		throw new IllegalArgumentException("The firmware progress is incorrect: " + progress);
    	}
	}
    
    
    /**
     * Equality is defined by the same cross-type rules as compareTo. A status can equal a String,
     * a number or a Map, but those objects never equal it back, so the relation is not symmetric.
     */
    public boolean equals(Object object) {    	    	
    	if (object instanceof FirmwareUpdateStatus)
    		return compareToStatus((FirmwareUpdateStatus)object) == 0;
    	if (object instanceof String)
    		return requestId.equalsIgnoreCase(getStringValue(object));    		    		
    	if (object instanceof Integer || object instanceof Long)
    		return compareIntValues(status, ((Number)object).intValue()) == 0;
    	if (object instanceof Map)
    		return compareToMap((Map)object) == 0;
    	if (object instanceof Byte)
    		return compareByteValues(progress, ((Byte)object).byteValue()) == 0;
    	return false;
    }
    
    
    public int hashCode() {
    	if (hashCode == 0) {
    		// Strings are lower-cased to match the case-insensitive comparisons, although
    		// requestId is hashed with its case intact. Parameters are left out of the hash. The
    		// timestamp cast keeps only the low 32 bits.
    		hashCode = requestId.hashCode() + status + location.toLowerCase().hashCode() + progress + (int)timestamp + errorCode 
		    	+ (errorMessage == null ? 0 : errorMessage.toLowerCase().hashCode());
    	}
    	return hashCode;
    }
}
