package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A pair of an id and a value, e.g. a node id and the endpoint of an association destination.
 */
@Version("1.0.0")
public final class IdToValueTuple {

	private final int id;

	private final int value;

	@Constructor({"id", "value"})
	public IdToValueTuple(int id, int value) {
		this.id = id;
		this.value = value;
	}

	@Description("The id.")
	public int getId() {
		return id;
	}

	@Description("The value bound to the id.")
	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IdToValueTuple)) {
			return false;
		}
		IdToValueTuple t = (IdToValueTuple) o;
		return id == t.id && value == t.value;
	}

	@Override
	public int hashCode() {
		// Order matters: (1, 2) hashes to 33 and (2, 1) to 63, just as equals tells them apart.
		return 31 * id + value;
	}

	@Override
	public String toString() {
		// Printed as id=value, e.g. 3=1.
		return id + "=" + value;
	}
}
