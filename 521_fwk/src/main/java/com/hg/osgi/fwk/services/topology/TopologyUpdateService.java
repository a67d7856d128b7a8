package com.hg.osgi.fwk.services.topology;

import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.List;

/**
 * Service told when locations are updated or removed, so that what is placed in them follows.
 */
public interface TopologyUpdateService {

	/**
	 * @param listId the ids of the updated locations
	 * @throws TopologyException when the update cannot be followed
	 */
	void update(List<String> listId) throws TopologyException;

	/**
	 * @param listId the ids of the removed locations
	 * @throws TopologyException when the removal cannot be followed
	 */
	void remove(List<String> listId) throws TopologyException;
}
