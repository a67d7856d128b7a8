/*
 * Holds the state of one channel (identity, naming, location, flags, functional blocks and a
 * free-form context map) and converts it to and from a string-keyed attribute map for persistence.
 * toMap writes the fields under fixed keys. fromMap validates the map, restores the structural
 * fields, then passes the descriptive ones to updateProperties, which can also be called alone for
 * partial updates. Product data such as profile, media, serial number and address lives in the
 * context map and is read back through typed getters that log and return null on a wrong type.
 * Equality and hashing use only the id.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.constants.ChannelConstants;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappableChannelImpl implements MappableChannel {

	/**
	 * Auto-generated serial UID
	 */
	protected static final long	serialVersionUID = 1945144332800680810L;
	/**
	 * Instance logger keyed by getClass(), so a subclass logs under its own class name.
	 */
	protected Logger			logger           = LoggerFactory.getLogger(getClass());
	private static final String	NO_CONTEXT_IN_CHANNEL = "No context in channel";

	/**
	 * Fixed at construction and the sole input to equals and hashCode, so hash-based collections
	 * stay consistent whatever else changes.
	 */
	protected final Long							id;
	protected ChannelCatalogReference				channelCatalogReference;
	protected Map<String, Object>					context;
	protected String								description;
	protected Integer								index;
	protected String								landMark;
	/**
	 * Starts at the topology root id until setLocation or updateProperties moves the channel.
	 */
	protected String								location         = TopologyConstants.ROOT_ID.toString();
	protected String								name;
	protected ChannelState							state;
	protected DateTime								createDate;
	protected boolean								device;
	protected Integer								subunit          = ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT;
	protected Collection<FunctionalBlock>			functionalBlocks;
	/**
	 * Final and returned as-is by getUserFunctionIds, so changes made through the returned list
	 * change this channel; setUserFunctionId keeps it at one element.
	 */
	protected final List<Integer>					userFunctionIds  = new ArrayList<Integer>();
	protected boolean								fpl;
	protected boolean								sensor;
	protected boolean								supervisable;
	protected boolean								exportable;

	protected int	objectIndex;
	protected Integer baseOffset;

	protected boolean								battery;
	protected boolean								ledcontrol;
	protected boolean								masterslave;
	protected boolean								logical;
	protected boolean								infrared;
	protected String								picture;
	protected boolean isNoRocker;

	protected ChannelUseEnum use;


	/**
	 * 
	 * Default constructor to initiate class properties
	 */
	public MappableChannelImpl() {
		this(null);
	}

	/**
	 * 
	 * @param id the channel id, or null to generate a random one
	 */
	public MappableChannelImpl(Long id) {
		// A null id is replaced by the high 64 bits of a random UUID; such ids can be negative.
		this.id = (id == null) ? UUID.randomUUID().getMostSignificantBits() : id;

		// Blocks and context start empty rather than null so toMap and the datapoint lookups can
		// iterate at once; the setters may still install null.
		this.functionalBlocks = new ArrayList<>();
		this.context = new HashMap<String, Object>();
		this.createDate = new DateTime();
		
		this.state          = ChannelState.OK;
		this.device         = false;
		this.isNoRocker     = false;
	}

	@Override
	public String getPicture() {
		return picture;
	}

	@Override
	public void setPicture(String picture) {
		this.picture = picture;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public Map<String, Object> getContext() {
		return context;
	}

	@Override
	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Integer getIndex() {
		return index;
	}

	@Override
	public void setIndex(Integer index) {
		this.index = index;
	}

	@Override
	public String getLandmark() {
		return landMark;
	}

	@Override
	public void setLandmark(String landMark) {
		this.landMark = landMark;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ChannelState getState() {
		return state;
	}

	@Override
	public void setState(ChannelState state) {
		this.state = state;
	}

	@Override
	public DateTime getCreateDate() {
		return createDate;
	}

	@Override
	public void setCreateDate(DateTime createDate) {
		this.createDate = createDate;
	}

	@Override
	public boolean isDevice() {
		return device;
	}

	@Override
	public void setDevice(boolean device) {
		this.device = device;
	}

	@Override
	public Collection<FunctionalBlock> getFunctionalBlocks() {
		return functionalBlocks;
	}

	@Override
	public void setFunctionalBlocks(Collection<FunctionalBlock> functionalBlocks) {
		this.functionalBlocks = functionalBlocks;
	}

	@Override
	public ChannelCatalogReference getChannelCatalogReference() {
		return channelCatalogReference;
	}

	@Override
	public void setChannelCatalogReference(ChannelCatalogReference channelCatalogReference) {
		this.channelCatalogReference = channelCatalogReference;
	}

	@Override
	public void setSubunit(Integer subunit) {
		this.subunit = subunit;
	}

	@Override
	public Integer getSubunit() {
		return subunit;
	}

	@Override
	public Integer getUserFunctionId() {
		// Returns 0, not null, when no id was set, so toMap writes SelectedFunction as 0 in that
		// case.
		return CollectionUtils.isNullOrEmpty(userFunctionIds) ? 0 : userFunctionIds.get(0);
	}

	@Override
	public void setUserFunctionId(Integer userFunctionId) {
		// Replaces any earlier ids: after this call the list holds exactly the given value, which
		// may be null.
		userFunctionIds.clear();
		userFunctionIds.add(userFunctionId);
	}

	@Override
	public List<Integer> getUserFunctionIds() {
		return userFunctionIds;
	}

	@Override
	public boolean isFpl() {
		return fpl;
	}

	@Override
	public void setFpl(boolean isFpl) {
		this.fpl = isFpl;
	}

	@Override
	public boolean isSensor() {
		return sensor;
	}

	@Override
	public void setSensor(boolean isSensor) {
		this.sensor = isSensor;
	}

	@Override
	public boolean isBattery() {
		return this.battery;
	}

	@Override
	public void setBattery(boolean battery) {
		this.battery = battery;
	}

	@Override
	public boolean isLedcontrol() {
		return this.ledcontrol;
	}

	@Override
	public void setLedcontrol(boolean ledcontrol) {
		this.ledcontrol = ledcontrol;
	}

	@Override
	public boolean isMasterslave() {
		return masterslave;
	}

	@Override
	public void setMasterslave(boolean masterslave) {
		this.masterslave = masterslave;
	}

	@Override
	public boolean isLogical() {
		return logical;
	}

	@Override
	public void setLogical(boolean logical) {
		this.logical = logical;
	}

	@Override
	public boolean isInfrared() {
		return infrared;
	}

	@Override
	public void setInfrared(boolean infrared) {
		this.infrared = infrared;
	}

	@Override
	public Map<String, Object> toMap() {
		// Keys here are the ones fromMap and updateProperties read back, except isDevice, which
		// fromMap only uses for validation.
		Map<String, Object> attributesMap = new HashMap<>();

		attributesMap.put("Context", getContext());
		if (this.channelCatalogReference != null) {
			attributesMap.put("channeltype", getChannelCatalogReference().toString());
		}
		attributesMap.put("Description", getDescription());
		attributesMap.put("Index", getIndex());
		attributesMap.put("Landmark", getLandmark());
		attributesMap.put("Location", getLocation());
		attributesMap.put("Name", getName());
		attributesMap.put("isDevice", isDevice());
		attributesMap.put("SubUnit", getSubunit());
		if (this.state != null) {
			attributesMap.put("State", state.toString());
		}
		// createDate must be non-null here; this Joda ISO string is what fromMap parses back with
		// DateTime.parse.
		attributesMap.put("createDate", this.createDate.toString());

		Map<String, Object> functionsMap = new HashMap<String, Object>();
		// Each block is stored under its id as a string, so blocks sharing an id overwrite each
		// other and the last one iterated wins.
		for (FunctionalBlock function : getFunctionalBlocks()) {
			functionsMap.put(String.valueOf(function.getId()), function.toMap());
		}
		attributesMap.put("FunctionalBlocks", functionsMap);
		if (getUserFunctionId() != null) {
			attributesMap.put("SelectedFunction", getUserFunctionId());
		}
		attributesMap.put("isFpl", isFpl());
		attributesMap.put("isSensor", isSensor());
		attributesMap.put("isSupervisable", isSupervisable());
		attributesMap.put("isExportable", isExportable());
		
		attributesMap.put("BaseOffSet", getBaseOffset());
		attributesMap.put("objectIndex", getObjectIndex());
		
		attributesMap.put("isBattery", isBattery());
		attributesMap.put("isInfrared", isInfrared());

		attributesMap.put("isLogical", isLogical());
		attributesMap.put("isMasterslave", isMasterslave());
		attributesMap.put("isLedcontrol", isLedcontrol());
		attributesMap.put("Icon", getPicture());
		
		// A null use is written as OTHER, so the map never holds a null Use.
		attributesMap.put("Use", getUse() == null ? ChannelUseEnum.OTHER.name() : getUse().name());

		return attributesMap;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		// Rejects a null map, a channeltype that is not 12 characters long, or a missing
		// channeltype unless isDevice is true; no field is changed before this check.
		if (!isValidProperties(properties)) {
			throw new PersistenceException("The map is not valid.");
		}

		if (properties.get("createDate") != null) {
			setCreateDate(DateTime.parse((String)properties.get("createDate")));
		}

		if (properties.get("channeltype") != null) {
			final ChannelCatalogReference reference = new ChannelCatalogReference((String)properties.get("channeltype"));
			setChannelCatalogReference(reference);
		}

		// Context and Index are set even when their keys are absent, so a missing key clears them
		// to null; the other fields keep their current value when their key is missing.
		setContext((Map) properties.get("Context"));
		setIndex((Integer) properties.get("Index"));

		if (properties.containsKey("SubUnit")) {
			setSubunit((Integer) properties.get("SubUnit"));
		}
		// Only a non-null SelectedFunction replaces the user function list; a missing or null one
		// leaves it unchanged.
		final Integer channelSelectedFunction = (Integer) properties.get("SelectedFunction");
		if (channelSelectedFunction != null) {
			setUserFunctionId(channelSelectedFunction);
		}
		
		if (properties.containsKey("BaseOffSet")) {
			setBaseOffset((Integer) properties.get("BaseOffSet"));
		}
		if (properties.containsKey("objectIndex")) {
			setObjectIndex((Integer) properties.get("objectIndex"));
		}
		if (properties.containsKey("Icon")) {
			setPicture((String) properties.get("Icon"));
		}

		// Descriptive fields, State and Use are restored last through updateProperties, the same
		// path used for partial updates.
		fromMapOfBooleanProps(properties);
		
		updateProperties(properties);
	}

	/**
	 * Each flag changes only when its key exists; a key mapped to null throws NullPointerException
	 * when unboxed into the boolean setter.
	 */
	private void fromMapOfBooleanProps(Map<String, Object> properties) {
		if (properties.containsKey("isFpl")) {
			setFpl((Boolean) properties.get("isFpl"));
		}
		if (properties.containsKey("isSensor")) {
			setSensor((Boolean) properties.get("isSensor"));
		}
		if (properties.containsKey("isSupervisable")) {
			setSupervisable((Boolean) properties.get("isSupervisable"));
		}
		if (properties.containsKey("isExportable")) {
			setExportable((Boolean) properties.get("isExportable"));
		}
		if (properties.containsKey("isBattery")) {
			setBattery((Boolean) properties.get("isBattery"));
		}
		if (properties.containsKey("isInfrared")) {
			setInfrared((Boolean) properties.get("isInfrared"));
		}
		
		if (properties.containsKey("isLedcontrol")) {
			setLedcontrol((Boolean) properties.get("isLedcontrol"));
		}
		if (properties.containsKey("isMasterslave")) {
			setMasterslave((Boolean) properties.get("isMasterslave"));
		}
		if (properties.containsKey("isLogical")) {
			setLogical((Boolean) properties.get("isLogical"));
		}
	}

	private boolean isValidProperties(Map<String, Object> properties) {
		boolean valid = true;
		if (properties == null) {
			return false;
		}

		final Boolean isDevice = (Boolean) properties.get("isDevice");
		final String reference = (String) properties.get("channeltype");
		if (reference == null) {
			valid &= isDevice != null && isDevice.booleanValue();
		} else {
			// Example: a 12-character channeltype passes whatever isDevice says; an 11-character
			// one fails even for a device.
			valid &= reference.length() == 12;
		}
		return valid;
	}

	@Override
	public void updateProperties(Map<String, Object> properties) {
		if (properties.containsKey("Landmark")) {
			setLandmark((String) properties.get("Landmark"));
		}
		if (properties.containsKey("Location")) {
			this.location = (String) properties.get("Location");
		}
		if (properties.containsKey("Name")) {
			setName((String) properties.get("Name"));
		}
		if (properties.containsKey("Description")) {
			setDescription((String) properties.get("Description"));
		}
		if (properties.containsKey("State")) {
			final String channelState = (String) properties.get("State");
			logger.debug("channel state is " + channelState + " " + getId());
			// valueOf needs the exact enum constant name; an unknown name throws
			// IllegalArgumentException and a null throws NullPointerException, both passed to the
			// caller, unlike Use below.
			setState(ChannelState.valueOf(channelState));
		}
		if (properties.containsKey("isExportable")) {
			this.setExportable((Boolean) properties.get("isExportable"));
		}
		// Use errors are only logged and the current use is kept, so a bad Use value never aborts
		// the update.
		if (properties.containsKey("Use")) {
			if (properties.get("Use") != null) {
				try {
					this.use = ChannelUseEnum.valueOf((String) properties.get("Use"));
				} catch (IllegalArgumentException e) {
					logger.error("unknown channel use, channel use is not updated", e);
				}
			} else {
				logger.error("null channel use, channel use is not updated");
			}
		}
	}

	public String getConfigurable() {
		return "Channels";
	}

	public String getNodeName() {
		return String.valueOf(id);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(this.id);
	}

	/**
	 * Because of instanceof, a subclass instance equals a base instance with the same id; final on
	 * both methods keeps subclasses from changing this id-only contract.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MappableChannelImpl)) {
			return false;
		}
		final MappableChannelImpl other = (MappableChannelImpl) obj;
		return Objects.equals(this.id, other.id);
	}

	@Override
	public boolean isExportable() {
		return exportable;
	}

	@Override
	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	@Override
	public boolean isSupervisable() {
		return supervisable;
	}

	@Override
	public void setSupervisable(boolean supervisable) {
		this.supervisable = supervisable;
	}

	@Override
	public int getObjectIndex() {
		return objectIndex;
	}

	@Override
	public void setObjectIndex(int objectIndex) {
		this.objectIndex = objectIndex;
	}

	@Override
	public Integer getBaseOffset() {
		return baseOffset;
	}

	@Override
	public void setBaseOffset(Integer baseOffset) {
		this.baseOffset = baseOffset;
	}

	@Override
	public Long getProductId() {
		// A null context yields null, and so does a product.id stored as any type other than Long
		// (an Integer, for example), which is logged at debug.
		if(null == getContext())	{
			logger.debug(MappableChannelImpl.NO_CONTEXT_IN_CHANNEL);
			return null;
		}
		Long productIdLong = null;
		try	{
			productIdLong  = (Long) getContext().get("product.id");
		} catch(final ClassCastException e)	{
			logger.debug("Malformed or null productId in channel", e);
		}
		return productIdLong;
	}

	@Override
	public SerialNumber getProductSerialNumber() {
		SerialNumber serialNumber = null;
		try {
			final Object valueFromContext = getValueFromContext("product.serialNumber");
			if (valueFromContext != null) {
				// Only a String value is accepted; any other type is logged at debug and null is
				// returned.
				serialNumber = new SerialNumber((String) valueFromContext);
			}
		} catch (final ClassCastException e) {
			logger.debug("Cannot cast SerialNumber to String", e);
		}
		return serialNumber;
	}

	@Override
	public ProductProfile getProductProfile() {
		ProductProfile productProfile = null;
		try {
			final Object valueFromContext = getValueFromContext("product.profile");
			if (valueFromContext != null) {
				// The context holds the profile's int value, as written by setProductProfile, and
				// getEnum maps it back.
				productProfile = ProductProfile.getEnum(((Integer) valueFromContext).intValue());
			}
		} catch (final ClassCastException e) {
			logger.debug("Cannot cast Profile to integer", e);
		}
		return productProfile;
	}

	@Override
	public void setProductProfile(ProductProfile productProfile) {
		// A null profile is ignored rather than removing the key; a null context is replaced by a
		// new map first.
		if(productProfile != null) {
			if(context == null) {
				context = new HashMap<String, Object>();
			}
			context.put("product.profile", productProfile.getIntValue());
		}
	}

	/**
	 * Shared null-safe lookup: returns null both for a null context and for a missing key.
	 */
	private Object getValueFromContext(String key) {
		if(null == getContext())	{
			logger.debug(MappableChannelImpl.NO_CONTEXT_IN_CHANNEL);
			return null;
		}
		return getContext().get(key);
	}

	@Override
	public Integer getConfigurationObjectIndex() {
		Integer configurationObjectIndex = null;
		final Object configurationObjectIndexOfContext = getValueFromContext("configurationObjectIndex");
		if (configurationObjectIndexOfContext != null) {
			// Expects the value as a decimal String, e.g. "7" gives 7; a non-String or non-numeric
			// value throws, since nothing here catches it.
			configurationObjectIndex = Integer.valueOf((String) configurationObjectIndexOfContext);
		}
		return configurationObjectIndex;
	}

	@Override
	public MediaType getMediaType() {
		MediaType mediaType = null;
		try {
			final Object valueFromContext = getValueFromContext("product.media");
			if (valueFromContext != null) {
				mediaType = MediaType.getEnum((Integer) valueFromContext);
			}
		} catch (final ClassCastException e) {
			logger.debug("Cannot cast Media to integer", e);
		}
		return mediaType;
	}

	@Override
	public void setMediaType(MediaType mediaType) {
		if(mediaType != null) {
			if(context == null) {
				context = new HashMap<String, Object>();
			}
			context.put("product.media", mediaType.getIntValue());
		}
	}

	@Override
	public IndividualAddress getProductIndividualAddress() {
		IndividualAddress productIndividualAddress = null;
		try {
			final Object valueFromContext = getValueFromContext("product.address");
			if (valueFromContext != null) {
				productIndividualAddress = new IndividualAddress((String) valueFromContext);
			}
		} catch (final ClassCastException | IndexOutOfBoundsException e) {
			logger.debug("Malformed or null individual address in channel", e);
		}
		return productIndividualAddress;
	}

	@Override
	public int getPropertyId() {
		int propertyId = 0;
		// Stays 0 when index or context is null.
		if (index != null && context != null) {
			// If context lacks "product.profile" the index-based id is used; a non-Integer value
			// throws ClassCastException.
			final Object profile = context.get("product.profile");
			if (profile != null && ProductProfile.FEC.getIntValue() == ((Integer) profile).intValue()) {
				propertyId = 79;
			} else {
				// Example: index 3 without an FEC profile gives 101 + 3 - 1 = 103, and index 1
				// gives 101; an FEC profile gives 79 whatever the index.
				propertyId = 101 + index - 1;
			}
		}

		return propertyId;
	}

	@Override
	public List<DataPoint> getDatapointList() {
		final List<DataPoint> datapoints = new ArrayList<>();
		// Concatenates each block's datapoints in block iteration order; functionalBlocks must be
		// non-null.
		for (FunctionalBlock block : functionalBlocks) {
			datapoints.addAll(block.getDataPoints());
		}
		return datapoints;
	}

	@Override
	public DataPoint getDataPointByCatalogId(Integer catalogId) {
		// Blocks are copied to a list before the scan; the first datapoint whose catalog id equals
		// the argument wins, null is returned if none does, and a datapoint with a null catalog id
		// throws.
		final List<FunctionalBlock> functionList = new ArrayList<FunctionalBlock>(getFunctionalBlocks());
		for (FunctionalBlock functionalBlock : functionList) {
			Collection<DataPoint> dataPoints = functionalBlock.getDataPoints();
			for (DataPoint dataPoint : dataPoints) {
				if (dataPoint.getCatalogId().equals(catalogId)) {
					return dataPoint;
				}
			}
		}

		return null;
	}

	@Override
	public DataPoint getDataPointByNumber(Integer dtpNumber) {
		// Same scan as getDataPointByCatalogId, matching on DPT number; a datapoint with a null
		// number throws.
		final List<FunctionalBlock> functionList = new ArrayList<FunctionalBlock>(getFunctionalBlocks());
		for (FunctionalBlock functionalBlock : functionList) {
			Collection<DataPoint> dataPoints = functionalBlock.getDataPoints();
			for (DataPoint dataPoint : dataPoints) {
				if (dataPoint.getDptNumber().equals(dtpNumber)) {
					return dataPoint;
				}
			}
		}

		return null;
	}

	@Override
	public List<Parameter> getParameterList() {
		final List<Parameter> params = new ArrayList<>();
		for (FunctionalBlock block : functionalBlocks) {
			params.addAll(block.getParameters());
		}
		return params;
	}

	@Override
	public boolean isNoRocker() {
		return isNoRocker;
	}

	@Override
	public void setNoRocker(boolean isNoRocker) {
		this.isNoRocker = isNoRocker;
	}

	/**
	 * @return the first functional block, or null if there is none
	 */
	@Override
	public FunctionalBlock getFunctionalBlock() {
		// "First" follows the collection's iterator order.
		return CollectionUtils.isNullOrEmpty(functionalBlocks) ? null : functionalBlocks.iterator().next();
	}

	@Override
	public ChannelUseEnum getUse() {
		return use;
	}

	@Override
	public void setUse(ChannelUseEnum use) {
		this.use = use;
	}


}
