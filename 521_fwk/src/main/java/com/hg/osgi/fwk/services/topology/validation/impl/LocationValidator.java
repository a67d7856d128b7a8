package com.hg.osgi.fwk.services.topology.validation.impl;

import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Checks a location before it is added or updated: it must have an id, a parent id and a name.
 */
public class LocationValidator implements Validator<Location> {

	private final Preconditions preconditions = Preconditions.getInstance();

	@Override
	public void validate(final Location location) {
		preconditions.checkNotNull("Location", location);
		preconditions.checkNotNull("Id", location.getId());
		preconditions.checkNotNull("ParentId", location.getParentId());
		// Chained after the null check; the minimum length of 1 rejects an empty name.
		preconditions.checkNotNull("Name", location.getName()).checkMinLength("Name", location.getName(), 1);
	}
}
