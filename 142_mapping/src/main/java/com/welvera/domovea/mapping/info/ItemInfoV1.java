/*
 * Mutable V1 item description with paired getters and setters for type, usage, location, name,
 * description, external id and external source, plus free-form named properties.
 */
package com.welvera.domovea.mapping.info;

import com.welvera.domovea.utils.enums.ExternalSourceEnum;

public interface ItemInfoV1 {

	public String getType();

	public void setType(String newType);

	public String getUsage();

	public void setUsage(String newUsage);

	public String getLocation();

	public void setLocation(String newLocation);

	public String getName();

	public void setName(String newName);

	public String getDescription();

	public void setDescription(String newDescription);

	public String getExternalId();

	public void setExternalId(String externalId);

	/**
	 * The source is typed by ExternalSourceEnum, while the external id itself stays a plain
	 * string.
	 */
	public ExternalSourceEnum getExternalSourceId();

	public void setExternalSourceId(ExternalSourceEnum externalSourceId);

	public String getProperty(String name);

	public void setProperty(String name, String value);

}
