/*
 * Declares the contract for a channel parameter: its location fields, a value readable and
 * settable as either BigDecimal or String, naming, restart type, visibility and display order. It
 * extends MappableEntity so parameters can be converted to maps alongside channels.
 */
package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import java.math.BigDecimal;

public interface Parameter extends MappableEntity, Cloneable {

	public Integer getBitOffset();

	public void setBitOffset(Integer bitOffset);

	public Long getId();

	public Integer getObjectIndex();

	public void setObjectIndex(Integer objectIndex);

	public Integer getPropertyID();

	public void setPropertyID(Integer propertyId);

	public Integer getStartIndex();

	public void setStartIndex(Integer startIndex);

	public Integer getContainerSize();

	public void setContainerSize(Integer containerSize);

	public Integer getState();

	public void setState(Integer state);

	public BigDecimal getValue();
	
	public String getStringValue();

	public void setValue(String value);

	public String getName();

	public void setName(String name);

	public String getNameRef();

	public void setNameRef(String nameRef);

	public void setValue(BigDecimal value);

	public void mergeCatalogInParameter(Parameter catalogParameter);

	/**
	 * Narrowing clone to public with a Parameter return type lets callers copy without a cast; it
	 * may still throw CloneNotSupportedException.
	 */
	public Parameter clone() throws CloneNotSupportedException;

	RestartType getRestartType();

	void setRestartType(RestartType restartType);

	public void setMamc(boolean mamc);

	public boolean isMamc();

	public void setPrivate(boolean isPrivate);

	public boolean isPrivate();

	public Integer getSize();

	public void setSize(Integer size);
	
	public boolean isVisibile();
	
	public void setVisibile(boolean visibile);
	
	public void setDisplayOrder(int displayorder);
	
	public int getDisplayOrder();
}
