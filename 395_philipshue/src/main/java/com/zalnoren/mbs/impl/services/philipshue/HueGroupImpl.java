package com.zalnoren.mbs.impl.services.philipshue;

import com.philips.lighting.model.PHGroup;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A group of lights of a bridge: its id, name and light ids, copied from the library's group or
 * from another group. Two groups are equal when id, name and light ids are.
 */
public class HueGroupImpl implements PhilipsHueGroup {

	private final String id;

	private final String name;

	private final Set<String> lightIds;

	public HueGroupImpl(final PHGroup phGroup) {
		this.id = phGroup.getIdentifier();
		this.name = phGroup.getName();
		// Copied into a set of its own, so later changes to the library's group do not show here.
		this.lightIds = new HashSet<String>(phGroup.getLightIdentifiers());
	}

	public HueGroupImpl(final PhilipsHueGroup group) {
		this.id = group.getId();
		this.name = group.getName();
		this.lightIds = new HashSet<String>(group.getLightIds());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Set<String> getLightIds() {
		// Returns the set itself; a caller changing it changes this group's equality.
		return lightIds;
	}

	@Override
	public boolean equals(final Object obj) {
		// Only another HueGroupImpl can be equal, not another PhilipsHueGroup with the same
		// values.
		if (!(obj instanceof HueGroupImpl)) {
			return false;
		}
		final HueGroupImpl other = (HueGroupImpl) obj;
		return equal(id, other.id) && equal(name, other.name) && lightIds.equals(other.lightIds);
	}

	private static boolean equal(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, which agrees with equals because equal groups share their id.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "HueGroupImpl [id=" + id + ", name=" + name + ", lightIds=" + Arrays.toString(lightIds.toArray()) + "]";
	}
}
