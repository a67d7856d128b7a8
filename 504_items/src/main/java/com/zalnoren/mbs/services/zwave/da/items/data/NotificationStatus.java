package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;

/**
 * NotificationStatus represents the status of the notification.
 * <p>The status is composed of the following items:
 * <ul>
 * <li>type - the notification type;
 * <li>status - the notification status;
 * <li>eventType - the notification event type;
 * <li>eventParameters - the notification event related parameters;
 * <li>sequenceNumber - the notification sequence number.
 * </ul>
 *
 */
@Version("1.0.0")
public final class NotificationStatus {
	
	/** The notification type. */
	private final int type;
	
	/** Notification status. */
	private final int status;
	
	/** The notification event type. */
	private final int eventType;
	
	/** The notification related parameters. */
	private final byte[] eventParameters;
	
	/** The notification sequence number. */
	private final int sequenceNumber;

	/**
	 * Constructs a NotificationStatus.
	 * 
	 * @param type the notification type
	 * @param status the notification status
	 * @param eventType the notification event type
	 * @param eventParameters the notification event parameters
	 * @param sequenceNumber the notification sequence number
	 */
	@Constructor({"type","status","eventType","eventParameters","sequenceNumber"})
	public NotificationStatus(
			int type, 
			int status, 
			int eventType, 
			byte[] eventParameters, 
			int sequenceNumber) {
		this.type = type;
		this.status = status;
		this.eventType = eventType;
		// The array is kept by reference, and getEventParameters returns that same array, so
		// changes from either side alter this object's equality and hash.
		this.eventParameters = eventParameters;
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * Returns the notification type.
	 * 
	 * @return the notification type
	 */
	@Description("The notification type.")
	public int getType() {
		return type;
	}
	
	/**
	 * Returns the notification status.
	 * 
	 * @return the notification status
	 */
	@Description("Tthe notification status.")
	public int getStatus() {
		return status;
	}
	
	/**
	 * Returns the notification event type.
	 * 
	 * @return the notification event type
	 */
	@Description("The notification event type.")
	public int getEventType() {
		return eventType;
	}
	
	/**
	 * Returns the notification event parameters.
	 * 
	 * @return the notification event parameters
	 */
	@Description("The notification event parameters.")
	public byte[] getEventParameters() {
		return eventParameters;
	}
	
	/**
	 * Returns the notification sequence number.
	 * 
	 * @return the notification sequence number
	 */
	@Description("The notification sequence number.")
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof NotificationStatus)) {
			return false;
		}
		
		NotificationStatus that = (NotificationStatus) o;

		if (type != that.type) {
			return false;
		}
		
		if (status != that.status) {
			return false;
		}
		
		if (eventType != that.eventType) {
			return false;
		}
		
		// Arrays are compared by content, and two null arrays are equal. The sequence number is
		// left out, so notifications that differ only in it compare equal.
		return Arrays.equals(eventParameters, that.eventParameters);
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = type;

		result = 31 * result + status;
		result = 31 * result + eventType;
		// The sequence number is also left out of the hash, which keeps it consistent with equals.
		result = 31 * result + Arrays.hashCode(eventParameters);
		return result;
	}

}
