package com.hg.osgi.fwk.services.topology;

import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.List;

/**
 * Service that keeps the topology tree of locations: a root and up to four levels below it,
 * cached in memory and stored in the configuration.
 */
public interface LocationsService {

	/**
	 * Reloads the cache from the store; an empty store is filled with the default tree.
	 */
	void loadFromPersistence();

	/**
	 * Empties the cache and the store.
	 */
	void removeFromCacheAndPersistence();

	/**
	 * @param id the id
	 * @return the location
	 * @throws TopologyException when there is no location with that id
	 */
	Location getLocation(Long id) throws TopologyException;

	/**
	 * @param ids the ids
	 * @return the locations, in the order of the ids
	 * @throws TopologyException when one of them is unknown
	 */
	List<Location> getLocations(List<Long> ids) throws TopologyException;

	/**
	 * @return all locations
	 */
	List<Location> getLocations();

	/**
	 * @param location a new location
	 * @return the location added
	 * @throws TopologyException when it exists, is too deep, or there are too many locations
	 */
	Location addLocation(Location location) throws TopologyException;

	/**
	 * @param location the location, with its id
	 * @throws TopologyException when it does not exist or is too deep
	 */
	void updateLocation(Location location) throws TopologyException;

	/**
	 * Removes a location and all locations below it (the root itself is kept).
	 *
	 * @param id the id
	 * @throws TopologyException when there is no location with that id
	 */
	void removeLocation(Long id) throws TopologyException;

	/**
	 * @param locationId the id
	 * @return the locations from the root down to that location
	 * @throws TopologyException when there is no location with that id
	 */
	List<Location> getLocationPath(long locationId) throws TopologyException;

	/**
	 * @param locationNamePath the names from the root down
	 * @return the location at the end of the path, created where missing
	 * @throws TopologyException when a location cannot be created
	 */
	Location getOrCreateLocation(List<String> locationNamePath) throws TopologyException;

	/**
	 * Empties the tree and leaves only the root.
	 */
	void resetLocationsTree();
}
