package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;

/**
 * A user of a door lock: the user id and the user's access code.
 */
@Version("1.0.0")
public class User {

	/** The user id. */
	private final int id;

	/** The user access code; kept by reference. */
	private final byte[] code;

	/**
	 * Constructs a user.
	 *
	 * @param id the user id
	 * @param code the user access code
	 */
	@Constructor({"id", "code"})
	public User(int id, byte[] code) {
		this.id = id;
		// Kept by reference: later changes to the caller's array change equals, hashCode and
		// toString of this user.
		this.code = code;
	}

	@Description("The user id.")
	public int getId() {
		return id;
	}

	@Description("The user access code.")
	public byte[] getCode() {
		// Returns the stored array itself, not a copy.
		return code;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class match: an instance of a subclass never equals a User.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		User u = (User) o;
		return id == u.id && Arrays.equals(code, u.code);
	}

	@Override
	public int hashCode() {
		return 31 * id + Arrays.hashCode(code);
	}

	@Override
	public String toString() {
		return "User{id=" + id + ", code=" + Arrays.toString(code) + '}';
	}
}
