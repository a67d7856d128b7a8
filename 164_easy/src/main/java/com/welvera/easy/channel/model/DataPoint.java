/*
 * Models one data point: direction and role flags, a DPT number, a catalog id, a subunit and a
 * concurrent set of group addresses. toMap and fromMap persist only the name, DPT number,
 * supervisable flag, catalog id and group addresses; the other fields are not stored. Equality and
 * hashing rest on id alone, a random long drawn at construction or set through setId.
 * mergePersistenceToCatalog lays the persisted addresses, id and DPT number over a catalog
 * instance.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DataPoint is enhanced with {@link MappableEntity} to be persisted as a map.
 */
public class DataPoint implements MappableEntity {

	/**
	 * Null until setConnectionCodes is called; the given collection is kept as is, not copied.
	 */
	private Collection<ConnectionCode> connectionCodeList;

	/* ADPT_DPT_NUMBER */
	private Integer dptNumber;

	private boolean adaptative;

	/* PRIVATE_DP */
	private boolean oneConnection;

	/* PRIVATE_DP_WITH_STATE */
	private boolean oneConnectionWithState;

	/**
	 * Backed by a ConcurrentHashMap, so it may be changed while being iterated without
	 * ConcurrentModificationException, and a null address cannot be added.
	 */
	private final Set<GroupAddress> groupAddressSet = Collections.newSetFromMap(new ConcurrentHashMap<GroupAddress, Boolean>());

	/**
	 * Upper 64 bits of a random UUID; changing it through setId changes equality and hash code, so
	 * it must not change while the object sits in a hash-based set.
	 */
	private Long id = UUID.randomUUID().getMostSignificantBits();

	private Integer catalogId;
	/* DP_INPUT_BIT */
	private Boolean input;
	/* DP_OUTPUT_BIT */
	private Boolean output;
	private String name;

	private int type;

	// subUnit is the subunit of the associated channel if it is a master channel
	private int subUnit;

	private boolean supervisable;

	private boolean localisation;

	private boolean localisationActuator;

	private boolean visualisation;

	public DataPoint(String name) {
		this();
		this.name = name;
	}

	public DataPoint() {
		// nothing to do
	}

	public Collection<ConnectionCode> getConnectionCodes() {
		return connectionCodeList;
	}

	public void setConnectionCodes(Collection<ConnectionCode> connectionCodes) {
		this.connectionCodeList = connectionCodes;
	}

	public int getSubUnit() {
		return subUnit;
	}


	public void setSubUnit(int subUnit) {
		this.subUnit = subUnit;
	}


	public Integer getDptNumber() {
		return dptNumber;
	}

	public void setDptNumber(Integer dptNumber) {
		this.dptNumber = dptNumber;
	}

	public boolean isInput() {
		// A flag that was never set reads as false.
		return input != null && input;
	}

	public void setInput(boolean input) {
		this.input = input;
	}

	public boolean isOutput() {
		return output != null && output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}


	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof DataPoint)) {
			return false;
		}
		return Objects.equals(id, ((DataPoint) obj).id);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return unmodifiable set of all group addresses
	 */
	public Set<GroupAddress> getAddressSet() {
		// The view follows later changes to the set but rejects writes; use add, remove, clear or
		// setAddressSet to change it.
		return Collections.unmodifiableSet(groupAddressSet);
	}

	public void setAddressSet(Collection<GroupAddress> addressSet) {
		// Replaces the whole content: the old addresses are dropped before the new ones are added.
		groupAddressSet.clear();
		groupAddressSet.addAll(addressSet);
	}

	public boolean isAdaptative() {
		return adaptative;
	}

	public void setAdaptative(boolean adaptative) {
		this.adaptative = adaptative;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isLocalisation() {
		return localisation;
	}

	public void setLocalisation(boolean localisation) {
		this.localisation = localisation;
	}

	public boolean isLocalisationActuator() {
		return localisationActuator;
	}

	public void setLocalisationActuator(boolean localisationActuator) {
		this.localisationActuator = localisationActuator;
	}

	public boolean isOneConnection() {
		return oneConnection;
	}

	public void setOneConnection(boolean oneConnection) {
		this.oneConnection = oneConnection;
	}

	public boolean isOneConnectionWithState() {
		return oneConnectionWithState;
	}

	public void setOneConnectionWithState(boolean oneConnectionWithState) {
		this.oneConnectionWithState = oneConnectionWithState;
	}

	public boolean isVisualisation() {
		return visualisation;
	}

	public void setVisualisation(boolean visualisation) {
		this.visualisation = visualisation;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("name", name);
		attributesMap.put("aDPTNumber", dptNumber);
		attributesMap.put("supervisable", supervisable);
		attributesMap.put("catalogId", catalogId);
		Map<String, Object> groupAddressMap = getGroupAddressesMap();
		attributesMap.put("groupAddresses", groupAddressMap);
		return attributesMap;
	}

	/** Map of all persisted group addresses */
	public Map<String, Object> getGroupAddressesMap() {
		Map<String, Object> groupAddressMap = new HashMap<String, Object>();
		for (GroupAddress groupAddress : groupAddressSet) {
			// Keys are the decimal address, e.g. 2049 becomes "2049"; if two entries share an
			// address value, only the one iterated last is kept.
			groupAddressMap.put(String.valueOf(groupAddress.getAddress()), groupAddress.toMap(groupAddress));
		}
		return groupAddressMap;
	}

	/**
	 * Only a non-null map holding an aDPTNumber entry passes; other keys are not checked here.
	 */
	public static boolean isValidProperties(Map<String, Object> properties) {
		boolean valid = true;
		if (properties == null) {
			return false;
		}
		Integer dptNumberRef = (Integer) properties.get("aDPTNumber");
		valid &= dptNumberRef != null;
		return valid;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (!isValidProperties(properties)) {
			throw new PersistenceException("The map is not valid.");
		}
		dptNumber = (Integer) properties.get("aDPTNumber");
		name = (String) properties.get("name");
		// fromMap also needs supervisable and groupAddresses: a missing supervisable cannot be
		// unboxed and a missing groupAddresses map cannot be iterated.
		supervisable = (Boolean) properties.get("supervisable");
		catalogId = (Integer) properties.get("catalogId");
		// Cleared first so the stored addresses replace the current ones rather than join them.
		groupAddressSet.clear();
		Map<String, Object> groupAddressMap = (Map<String, Object>) properties
				.get("groupAddresses");
		for (Map.Entry<String, Object> entry : groupAddressMap.entrySet()) {
			Map<String, Object> groupAddressProperties = (Map<String, Object>) entry.getValue();
			GroupAddress groupAddress;
			// A serialNumber entry yields an ExtendedGroupAddress, otherwise a plain GroupAddress;
			// the key is parsed back to the address, e.g. "2049" to 2049.
			if (groupAddressProperties.get("serialNumber") != null) {
				SerialNumber sn = new PropertiesProcessor().process(SerialNumber.class, groupAddressProperties
						.get("serialNumber"));
				groupAddress = new ExtendedGroupAddress(Integer.parseInt(entry.getKey()), sn);
			} else {
				groupAddress = new GroupAddress(Integer.parseInt(entry.getKey()));
			}
			// The stored type name must match a TypeGroupAddress constant, or valueOf throws
			// IllegalArgumentException; an absent type defaults to LINK.
			if (groupAddressProperties.get("type") != null) {
				groupAddress.setType(TypeGroupAddress.valueOf((String) groupAddressProperties
						.get("type")));
			} else {
				groupAddress.setType(TypeGroupAddress.LINK);	
			}
			groupAddressSet.add(groupAddress);
		}
	}

	public String getConfigurable() {
		return "Channels";
	}

	/**
	 * The decimal id, the same string FunctionalBlockImpl uses as the key of this data point when
	 * persisting.
	 */
	public String getNodeName() {
		return id.toString();
	}

	/**
	 * Name, catalog id, subunit and flags stay from the catalog; only addresses, id and DPT number
	 * come from the persisted data point.
	 */
	public void mergePersistenceToCatalog(DataPoint persistenceDataPoint) {
		setAddressSet(persistenceDataPoint.getAddressSet());
		setId(persistenceDataPoint.getId());
		setDptNumber(persistenceDataPoint.getDptNumber());
	}

	/**
	 * @return {true} if the associated device is supervisable, {false} if the
	 *         value is unknown
	 */
	public boolean isSupervisable() {
		return supervisable;
	}

	public void setSupervisable(boolean supervisable) {
		this.supervisable = supervisable;
	}

	public Integer getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(Integer catalogId) {
		this.catalogId = catalogId;
	}

	@Override
	public String toString() {
		return "DataPoint [id=" + id + "]";
	}

	/**
	 * add, remove and addAll return true only when the set changed, e.g. adding an address already
	 * held returns false.
	 */
	public boolean add(GroupAddress groupAddress) {
		return groupAddressSet.add(groupAddress);
	}

	public boolean remove(GroupAddress groupAddress) {
		return groupAddressSet.remove(groupAddress);
	}

	public void clear() {
		groupAddressSet.clear();
	}

	public boolean addAll(Collection<GroupAddress> addressSet) {
		return groupAddressSet.addAll(addressSet);
	}

}
