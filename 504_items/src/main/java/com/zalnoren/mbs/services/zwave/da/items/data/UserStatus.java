package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * UserStatus represents a Door Lock user class.
 * <p>The UserStatus contains aside the attributes of the base class <code>User</code>, 
 * a status, representing the current status of the user.
 *
 */
@Version("1.0.0")
public final class UserStatus extends User {
	
	/** Status available representing that the user id is available. */
	public static final int STATUS_AVAILABLE = 0x00;
	
	/** Status occupied representing that the user id is occupied. */
	public static final int STATUS_OCCUPIED = 0x01;
	
	/** Status reserved representing that the user id is reserved by administrator. */
	public static final int STATUS_RESERVED_BY_ADMINISTRATOR= 0x02;
	
	/** Status not available representing that the user id is not available. */
	public static final int STATUS_NOT_AVAILABLE= 0xff;
	
	/** The status of the user id. */
	private final int status;
	
	/**
	 * Constructs a UserStatus.
	 * 
	 * @param id the user id
	 * @param code the user access code
	 * @param status the user id status
	 */
	@Constructor({"id", "code", "status"})
	public UserStatus(int id, byte[] code, int status) {
		// Id and code handling, including any copying or checks, is done by User.
		super(id, code);
		this.status = status;
	}
	
	/**
	 * Returns the user id status.
	 * 
	 * @return the user id status
	 */
	@Description("The status of the current user.")
	public int getStatus() {
		return status;
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Status is mixed into the User hash, so equal users with different statuses usually hash
		// apart.
		result = prime * result + status;
		return result;
	}

	/* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Checking the subtype first means a plain User never equals a UserStatus from this side,
		// even if User.equals would accept it.
		if (!(obj instanceof UserStatus)) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		UserStatus other = (UserStatus) obj;
		if (status != other.status) {
			return false;
		}
		return true;
	}
}
