package com.hg.osgi.fwk.services.caching;

/**
 * Service used to restore cached entities.
 */
public interface EntityRestorer {

	/**
	 * Restore entities to their final state after that we went back in online mode.
	 */
	void restore();

}
