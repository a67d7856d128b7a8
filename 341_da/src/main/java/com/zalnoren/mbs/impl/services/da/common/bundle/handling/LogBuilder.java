package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Logger;

/**
 * Used to provide a logger to the <code>BundleHandler</code> to be built.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface LogBuilder <U, T> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Provides a logger to the builder to add a logger to the
	 * <code>BundleHandler</code> to be built.
	 *
	 * @param logger The logger to provide to the builder.
	 * @return Optional stage of this builder.
	 */
	public OptionalBuilder <U, T> logger (Logger logger);
}
