package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Data type to express a range of values. This value is between min and max.
 */
@ProviderType
public interface IntRange {
	/**
	 * Returns the min value of the range.
	 *
	 * @return the min
	 */
	int getMin();

	/**
	 * Returns the max value of the range.
	 *
	 * @return the max
	 */
	int getMax();
}
