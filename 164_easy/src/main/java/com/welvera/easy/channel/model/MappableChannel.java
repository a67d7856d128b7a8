/*
 * Accessor contract for a channel's persisted properties. It covers identity, catalog reference,
 * naming and placement, state, capability flags, owning product data, data points, parameters,
 * functions and use. It extends MappableEntity so a channel can be handled as a mappable entity.
 * Implementations such as GenericChannel and LocalizationChannelImpl supply the getters this
 * contract declares.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface MappableChannel extends MappableEntity {
	
	Long getId();
	
	ChannelCatalogReference getChannelCatalogReference();
	void setChannelCatalogReference(ChannelCatalogReference channelCatalogReference);
	
	Map<String, Object> getContext();
	void setContext(Map<String, Object> context);
	
	String getDescription();
	void setDescription(String description);
	
	Integer getIndex();
	void setIndex(Integer index);
	
	String getLandmark();
	void setLandmark(String landmark);
	
	String getLocation();
	void setLocation(String location);
	
	String getName();
	void setName(String name);
	
	ChannelState getState();
	void setState(ChannelState state);
	
	void setCreateDate(DateTime createDate);
	DateTime getCreateDate();
	
	boolean isDevice();
	void setDevice(boolean device);
	
	/**
	 * GenericChannel sets the subunit to a default in its constructor and can overwrite it through
	 * its three-argument setFunction.
	 */
	void setSubunit(Integer subunit);
	Integer getSubunit();

	Collection<FunctionalBlock> getFunctionalBlocks();

	void setFunctionalBlocks(Collection<FunctionalBlock> functionalBlocks);

	/**
	 * Can be null: LocalizationChannelImpl always returns null here. Callers should not unbox it
	 * without checking, as GenericChannel.hasAFunction does for its own channels.
	 */
	Integer getUserFunctionId(); 
	
	List<Integer> getUserFunctionIds();

	void setUserFunctionId(Integer userFunctionId);

	void updateProperties(Map<String, Object> properties);

	boolean isExportable();
	void setExportable(boolean exportable);

	boolean isSupervisable();
	void setSupervisable(boolean supervisable);

	int getObjectIndex();
	void setObjectIndex(int objectIndex);

	void setBaseOffset(Integer baseOffset);
	Integer getBaseOffset();

	String getPicture();
	void setPicture(String picture);

	void setFpl(boolean someIsFpl);

	boolean isSensor();
	void setSensor(boolean sensor);

	boolean isBattery();
	void setBattery(boolean battery);

	boolean isLedcontrol();
	void setLedcontrol(boolean ledcontrol);

	boolean isMasterslave();
	void setMasterslave(boolean masterslave);

	boolean isLogical();
	void setLogical(boolean logical);

	boolean isInfrared();
	void setInfrared(boolean infrared);

	boolean isFpl();

	Long getProductId();

	ProductProfile getProductProfile();
	 void setProductProfile(ProductProfile profile);

	SerialNumber getProductSerialNumber();

	MediaType getMediaType();

	void setMediaType(MediaType mediaType);

	Integer getConfigurationObjectIndex();

	IndividualAddress getProductIndividualAddress();

	int getPropertyId();

	List<DataPoint> getDatapointList();

	/**
	 * LocalizationChannelImpl relies on this lookup to find its localization mode and channel
	 * activation data points by the fixed ids 1 and 2.
	 */
	DataPoint getDataPointByCatalogId(Integer id);
	DataPoint getDataPointByNumber(Integer number);

	List<Parameter> getParameterList();

	boolean isNoRocker();
	public void setNoRocker(boolean isNoRocker);

	FunctionalBlock getFunctionalBlock();

	void setUse(ChannelUseEnum use);

	ChannelUseEnum getUse();
	
}
