/*
 * Keeps an in-memory tree of Location objects keyed by id, mirrors each change into
 * TopologyConfiguration, and announces changes on an EventAdmin topic and to any bound
 * TopologyUpdateService listeners. The cache is filled lazily: public methods that check
 * isNeedReloadFromPersistence call loadFromPersistence on first use. That method copies the
 * persisted locations or, when there are none, rebuilds a root-only tree and adds the JSON default
 * tree from the component's DefaultTree property. Writes go through validation, a depth check that
 * walks parent ids up to the root, persistence, and only then the cache and an event.
 * removeLocation cascades to every descendant but never deletes the root node itself.
 */
package com.hg.osgi.fwk.services.topology.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.services.topology.TopologyUpdateService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;
import com.hg.osgi.fwk.services.topology.exception.TopologyExceptionCode;
import com.hg.osgi.fwk.services.topology.persistence.TopologyConfiguration;
import com.hg.osgi.fwk.services.topology.validation.impl.LocationValidator;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Properties({ @Property(name = "DefaultTree", value = "") })
@Service(LocationsService.class)
public class LocationsServiceImpl implements LocationsService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	// Cache of the persisted tree keyed by location id, holding the root under
	// TopologyConstants.ROOT_ID and every other node under its own id.
	private final Map<Long, Location> locations = new HashMap<Long, Location>();
	
	private final LocationValidator locationValidator = new LocationValidator();
	
	@Reference
	private TopologyConfiguration topologyConfiguration;
	
	// Starts true so the first guarded call loads the cache; only loadFromPersistence sets it, and
	// it sets it to false.
	private boolean isNeedReloadFromPersistence = true;
	
	@Reference
	EventAdmin eventAdmin;
	
	@Reference
	ConfigurationAdmin configAdmin;
	
	// Optional, multiple and dynamic, so listeners can be bound or unbound while the component is
	// active; bind and unbind below keep this synchronized set current.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = TopologyUpdateService.class, policy = ReferencePolicy.DYNAMIC)
	Set<TopologyUpdateService> topologyUpdateServices = Collections.synchronizedSet(new HashSet<TopologyUpdateService>());
	
	@Deactivate
	protected void deactivate() {
		
		locations.clear();
	}
	
	@Override
	public void loadFromPersistence() {

		// Cleared before any loading because buildDefaultTree reaches getLocation through
		// addLocation and checkDepthOfTree, and with the flag still true that call would re-enter
		// this method.
		isNeedReloadFromPersistence = false;
		
    	locations.clear();
    	
    	Collection<Location> locationsList = topologyConfiguration.getAll();
    	// An empty store is treated as a first start, so the default tree is built and written to
    	// persistence; failures are only logged, leaving whatever buildDefaultTree had put in the
    	// cache.
    	if(locationsList==null || locationsList.isEmpty()) {
    		try {
				buildDefaultTree();
			} catch (TopologyException | IOException e) {
				logger.info("Error while getting configuration of locations service", e);
			}
    	}
    	else {
    		for(Location l : locationsList) {
    			locations.put(l.getId(), l);
    		}
    	}
	}

	@Override
	public void removeFromCacheAndPersistence() {

		try {
			// Drops the whole persisted topology; a failure is logged and the cache is still
			// cleared below.
			topologyConfiguration.removeConfigurable("Topology");
		} catch (ConfigurationException e) {
			logger.error("Error during Topology removal",e);
		}
		
		locations.clear();
	}

	private Collection<Location> getLocationsFromDefaultConfig() throws IOException, TopologyException {
		
		// Reads this component's own ConfigurationAdmin entry, where the DefaultTree property
		// declared on the class lives.
		Configuration config = configAdmin.getConfiguration("com.hg.osgi.fwk.services.topology.impl.LocationsServiceImpl");
		Dictionary<String, Object> properties = config.getProperties();
		if (properties == null) {
			throw new TopologyException("Impossible to load properties of locations service", TopologyExceptionCode.PERSISTENCE_ERROR);
		}
		
		Object defaultTree = properties.get("DefaultTree");
		if(defaultTree == null)
		{
			throw new TopologyException("Impossible to load default tree in properties of locations service", TopologyExceptionCode.PERSISTENCE_ERROR);
		}

		Gson gson = new Gson();
		
		String jsonToTreat = (String) defaultTree;
		// Every backslash is stripped before parsing, so an escaped JSON value such as
		// [{\"id\":2}] becomes plain JSON that Gson can read.
		jsonToTreat = jsonToTreat.replace("\\", "");
		
		Type collectionType = new TypeToken<Collection<Location>>(){}.getType();
		return gson.fromJson(jsonToTreat, collectionType);
	}
	
	private void buildDefaultTree() throws TopologyException, IOException {
		
		// Read from configuration the default tree
		Collection<Location> defaultLocations = getLocationsFromDefaultConfig();
		
		// Starts from a tree holding only the root, so each default entry is checked against a
		// clean cache; every rejection below resets again so no partial default tree remains.
		resetLocationsTree();
		
		for(Location l : defaultLocations) {
			if(l.getId() == TopologyConstants.ROOT_ID) {
				resetLocationsTree();
				throw new TopologyException("Impossible to load default tree, root id(" + TopologyConstants.ROOT_ID + ") cannot be used", TopologyExceptionCode.PERSISTENCE_ERROR);
			}			
			if(l.getParentId() == TopologyConstants.ROOT_PARENT_ID) {
				resetLocationsTree();
				throw new TopologyException("Impossible to load default tree, root parent id(" + TopologyConstants.ROOT_PARENT_ID + ") cannot be used", TopologyExceptionCode.PERSISTENCE_ERROR);
			}			
			// Parents must already be in the cache, so the JSON list must put each parent before
			// its children; an entry whose parent comes later in the list is rejected.
			if(!locations.containsKey(l.getParentId())) {
				resetLocationsTree();
				throw new TopologyException("Impossible to load default tree, parent id not found for : " + l.getName(), TopologyExceptionCode.PERSISTENCE_ERROR);
			}
			addLocation(l);
		}
		
	}
	
	public Location getLocation(Long id) throws TopologyException {

		if(isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		
		Preconditions.getInstance().checkNotNull("getLocation: Check id not null", id);
		
		// Lookup by id fails with LOCATION_NOT_FOUND instead of returning null.
		if(!locations.containsKey(id)) {
			throw new TopologyException("Impossible to find location with id " + id.toString(), TopologyExceptionCode.LOCATION_NOT_FOUND);
		}
		
		return locations.get(id);
	}

	public List<Location> getLocations(List<Long> ids) throws TopologyException {

		if(isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		
		Preconditions.getInstance().checkNotNull("getLocations: Check ids not null", ids);
		
		// All ids are checked before any result is built, so the call either returns every
		// requested location or throws; the result keeps the order of ids and repeats a location
		// for each repeated id.
		if(!locations.keySet().containsAll(ids)) {
			throw new TopologyException("Impossible to find some of locations", TopologyExceptionCode.LOCATION_NOT_FOUND);
		}

		List<Location> result = new ArrayList<Location>();
		
		for(Long id : ids) {
			result.add( locations.get(id));
		}
		
		return result;
	}

	public List<Location> getLocations() {

		if(isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		
		// Returns a new list so callers can change it without touching the cache; its order
		// follows HashMap iteration.
		return new ArrayList<Location>(locations.values());
	}
	
	public Location addLocation(Location location) throws TopologyException {
		
		Preconditions.getInstance().checkNotNull("AddLocation: Check location is not null", location);

        // Validate the location
		locationValidator.validate(location);
		
		// Checks run in this order: duplicate id, size cap, depth, then persistence; the cap
		// rejects only when the cache already holds more than 100 entries.
		if(locations.containsKey(location.getId())) {
			throw new TopologyException("Impossible to add an existing ID of location", TopologyExceptionCode.LOCATION_EXISTS);
		}
		
		if(locations.size()>100) {
			throw new TopologyException("You reach the max of locations", TopologyExceptionCode.VALIDATION_ERROR);
		}
		
		// Check depth
		if(!checkDepthOfTree(location)) {
			throw new TopologyException("Reach max level of tree", TopologyExceptionCode.VALIDATION_ERROR);			
		}

		try {
			// Persisted before the cache is touched, so a ConfigurationException leaves the cache
			// unchanged and no event is sent.
			topologyConfiguration.add(location);
		} catch (ConfigurationException e) {
			throw new TopologyException("Impossible to add an location", e, TopologyExceptionCode.PERSISTENCE_ERROR);
		}
		
		// Add in the cache if ok!
		locations.put(location.getId(), location);
		
		// Send event to all listeners
		sendEvent(Arrays.asList(String.valueOf(location.getId())), false, "ADDED");
		
		return location;
	}
	
	public void updateLocation(Location location) throws TopologyException {
		
		if(isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		
		Preconditions.getInstance().checkNotNull("UpdateLocation: Check location is not null", location);

        // Validate the location
		locationValidator.validate(location);
		
		// The id must already be cached; a new parent id is then re-checked for depth and cycles
		// by checkDepthOfTree.
		if(!locations.containsKey(location.getId())) {
			throw new TopologyException("Impossible to update an nonexisting ID of location", TopologyExceptionCode.LOCATION_EXISTS);
		}
				
		// Check depth
		if(!checkDepthOfTree(location)) {
			throw new TopologyException("Reach max level of tree", TopologyExceptionCode.VALIDATION_ERROR);			
		}
		
		try {
			topologyConfiguration.update(location);
		} catch (ConfigurationException e) {
			throw new TopologyException("Impossible to update the location", e, TopologyExceptionCode.PERSISTENCE_ERROR);
		}
		
		// Listeners are called synchronously with a one-element id list after the store is updated
		// and before the cache entry is replaced.
		for(TopologyUpdateService topologyUpdateService : topologyUpdateServices) {
			topologyUpdateService.update(Arrays.asList(new String[] {String.valueOf(location.getId())}));
		}
		
		// Add in the cache if ok!
		locations.put(location.getId(), location);
		// Send event to all listeners
		sendEvent(Arrays.asList(String.valueOf(location.getId())), false, "UPDATED");
	}

	public void removeLocation(Long id) throws TopologyException {
		
		if(isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		
		Preconditions.getInstance().checkNotNull("RemoveLocation: Check id is not null", id);

		if(!locations.containsKey(id)) {
			throw new TopologyException("Impossible to remove id " + id.toString(), TopologyExceptionCode.LOCATION_NOT_FOUND);
		}
		
		Location location = locations.get(id);
		
		List<String> locationsIdsRemoved = null;
		
		// Descendants are removed from persistence and the cache inside removeSonsOfLocation
		// before listeners run; the target's own id is appended last. Example: removing 5 with
		// children 6 and 7, where 6 has child 8, yields [6, 7, 8, 5], with 6 and 7 in HashMap
		// order.
		try {
			locationsIdsRemoved = removeSonsOfLocation(id);

			// Removing the root clears all its descendants but keeps the root node, so its id is
			// not reported as removed.
			if(!location.getId().equals(TopologyConstants.ROOT_ID)) {
				locationsIdsRemoved.add(id.toString());
			}
			
			
			for(TopologyUpdateService topologyUpdateService : topologyUpdateServices) {
				topologyUpdateService.remove(locationsIdsRemoved);
			}
				
			if(!location.getId().equals(TopologyConstants.ROOT_ID)) {
				topologyConfiguration.remove(location);
			}
		} catch (ConfigurationException e) {
			throw new TopologyException("Impossible to remove a location", e, TopologyExceptionCode.PERSISTENCE_ERROR);
		}
		
		if(!location.getId().equals(TopologyConstants.ROOT_ID)) {
			locations.remove(id);
		}
		
		// Send event to all listeners
		sendEvent(locationsIdsRemoved, true, "REMOVED");
	}

	private List<String> removeSonsOfLocation(Long id) throws ConfigurationException {

		List<String> locationsIds = new ArrayList<String>();
		
		// Children are collected first and removed in a second loop because removing from
		// locations while iterating its values would fail with ConcurrentModificationException.
		Collection<Location> toRemove = new ArrayList<Location>(); 
		
		for(Location location : locations.values()) {
			if(location.getParentId().equals(id)) {
				toRemove.add(location);
				locationsIds.add(location.getId().toString());
			}
		}
		
		for(Location location : toRemove) {
			// Recursion runs before the child itself is removed, so grandchildren are collected
			// while the child's entry still exists; their ids are appended after all direct
			// children.
			locationsIds.addAll(removeSonsOfLocation(location.getId()));
			topologyConfiguration.remove(location);
			locations.remove(location.getId());
		}
		
		return locationsIds;
	}

	private void sendEvent(List<String> listId, boolean isRemoved, String updateType) {
		Map<String, Object> map = new HashMap<>();
		map.put("topologyUpdateServiceListId", listId);
		map.put("topologyUpdateServiceIsRemoved", isRemoved);
		map.put("topologyUpdateType", updateType);
		// postEvent delivers asynchronously; the removal flag is true only for removeLocation's
		// events.
		eventAdmin.postEvent(new Event("com/hg/osgi/fwk/services/topology/UPDATED", map));
	}
	
	/**
	 * This method checks that the depth of the tree above the location does not exceed the maximum.
	 * @param location the location to check
	 * @return true if the depth is allowed
	 * @throws TopologyException if a parent location cannot be found
	 */
	private boolean checkDepthOfTree(Location location) throws TopologyException {
		
		Long parentId = location.getParentId();
		int depth = 0;
		
		// Counts ancestors until the ROOT_PARENT_ID sentinel. The root itself gives depth 0, a
		// child of the root gives 1, and a node whose ancestors are parent, grandparent,
		// great-grandparent and root gives 4, the largest accepted.
		while(!parentId.equals(TopologyConstants.ROOT_PARENT_ID)) { //This is ROOT node
			
			// Meeting the location's own id among its ancestors means the new parent would create
			// a cycle, so it is rejected.
			if(parentId.equals(location.getId())) {
				return false;
			}
			
			// Goes through the public lookup, so a missing ancestor throws LOCATION_NOT_FOUND and
			// may trigger the first lazy load.
			Location l = getLocation(parentId);
			
			if( l == null ) {
				return false;
			}
			else {
				parentId = l.getParentId();
			}
			++depth;
		}
		
		if(depth>4) {
			return false;
		}
		
		return true;
	}
	

	
	public List<Location> getLocationPath(long locationId) throws TopologyException {

		List<Location> locationPath = new ArrayList<Location>();
		Location location = getLocation(locationId);
		if(location!=null) {
			
			locationPath.add(location);
			
			Long parentId = location.getParentId();
			// Collects the node, then each ancestor up to and including the root. Example: root to
			// 10 to 20 gives [20, 10, root], reversed below to [root, 10, 20].
			while(!parentId.equals(TopologyConstants.ROOT_PARENT_ID)) { //This is ROOT node
				
				Location parentLocation = getLocation(parentId);
				
				locationPath.add( parentLocation);
				
				parentId = parentLocation.getParentId();
			}	
		}
		
		// We have to invert the list by parent to child.
		Collections.reverse(locationPath);
		
		return locationPath;
	}
	
	public Location getOrCreateLocation(List<String> locationNamePath) throws TopologyException {

		boolean firstLevel = true;
		boolean isTopologyModified = false;
		
		Location parentLocation = null;
		Location location = null;
		
		List<String> modifiedLocationIds = new ArrayList<String>(); 
		
		// The first name renames the root when it is non-empty and differs. Each later name is
		// matched by name across the whole tree, not only under the current parent, and a missing
		// one is created under the previous level. Example: ["Site", "A", "B"] with A present
		// renames the root to Site, reuses A, creates B under A and returns B.
		for(String locationName : locationNamePath) {
			if(firstLevel) {
				parentLocation = getLocation(TopologyConstants.ROOT_ID);
				if(locationName.length()>0 && !parentLocation.getName().equals(locationName)) {
					parentLocation.setName(locationName);
					updateLocation(parentLocation);
				}
				firstLevel = false;
			}
			else {
				location = getLocation(locationName);
				if(location==null) {
					isTopologyModified = true;
					location = new Location(locationName, locationName, parentLocation.getId());
					// addLocation already posts an ADDED event for each created node; the combined
					// event below repeats those ids in one event.
					parentLocation = addLocation(location);
					modifiedLocationIds.add(String.valueOf(location.getId()));
				}
				else {
					parentLocation = location;
				}
			}
		}
		
		if(isTopologyModified) {
			// Send event to all listeners
			sendEvent(modifiedLocationIds, false, "ADDED");
		}
		
		// Null for an empty path, the root for a one-element path, otherwise the last resolved or
		// created location.
		return parentLocation;
	}
	
	private Location getLocation(String locationName) {
		
		// The first name match in HashMap iteration order wins, so duplicated names resolve
		// unpredictably; null means no match.
		for(Location location : locations.values()) {
			if(location.getName().equals(locationName)) {
				return location;
			}
		}
		
		return null;
	}
	
	public void resetLocationsTree() {
		
		// Clears persistence and cache, then re-adds only the root; the root has the sentinel
		// parent, so its depth check performs no lookup.
		removeFromCacheAndPersistence();
		
		Location root = new Location("topology.root.label");
		root.setId(TopologyConstants.ROOT_ID);
		root.setParentId(TopologyConstants.ROOT_PARENT_ID);
		
		try {
			addLocation(root);
		} catch (TopologyException e) {
			
			logger.error("resetLocationsTree : Impossible to create the root node which is abnormal",e);
		}
	
	}

    protected void bind(TopologyUpdateService topologyUpdateService) {
    	logger.debug("A new topologyUpdateService service has been bound: {}, hashcode: {}", topologyUpdateService.getClass(), topologyUpdateService.hashCode()); //$NON-NLS-1$
    	topologyUpdateServices.add(topologyUpdateService);
    }

    protected void unbind(TopologyUpdateService topologyUpdateService) {
    	logger.debug("A new topologyUpdateService has been unbound: {}, hashCode: {}", topologyUpdateService.getClass(), topologyUpdateService.hashCode()); //$NON-NLS-1$
    	topologyUpdateServices.remove(topologyUpdateService);
    }
	
    protected void bindTopologyConfiguration(TopologyConfiguration topologyConfiguration) {
		this.topologyConfiguration = topologyConfiguration;
	}

	protected void unbindTopologyConfiguration(TopologyConfiguration configuration) {
		// Clears the reference only when the same instance is unbound, so a late unbind after a
		// replacement bind keeps the new service. The two pairs below follow the same pattern.
		if (this.topologyConfiguration == configuration) {
			this.topologyConfiguration = null;
		}
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}
	
	protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	protected void unbindConfigAdmin(ConfigurationAdmin admin) {
		if (this.configAdmin == admin) {
			this.configAdmin = null;
		}
	}
}
