package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * Represents the result of a conflict resolution, i.e. which of two conflicting items remains accessible.
 */
public enum ResolutionStatus {

	///////////////////
	// enumeration constants
	///////////////////

	/**
	 * The cached (old) item remains accessible.
	 */
	CACHED ("cached"),

	/**
	 * The newly added item remains accessible.
	 */
	NEWLY_ADDED ("newly added");

	///////////////////
	// private fields
	///////////////////

	private final String name;

	///////////////////
	// constructors
	///////////////////

	/**
	 * Creates a new enumeration constant.
	 *
	 * @param name Constant name.
	 */
	private ResolutionStatus (String name) {
		// The lowercase label is kept apart from the enum constant name so toString can give
		// readable text without changing name() or valueOf.
		this.name = name;
	}

	///////////////////
	// public methods
	///////////////////

	@Override
	public String toString () {
		// Returns the readable label, not the constant name, so valueOf(toString()) does not
		// round-trip.
		return name;
	}
}
