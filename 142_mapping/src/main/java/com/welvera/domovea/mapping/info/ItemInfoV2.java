/*
 * V2 item: a type and named string properties, readable one by one or as a Map.
 */
package com.welvera.domovea.mapping.info;

import java.util.Map;

public interface ItemInfoV2 {

	public String getType();

	public void setType(String newType);

	public void setProperty(String name, String value);

	public void removeProperty(String property);

	public String getProperty(String name);

	public Map<String, String> getProperties();

}
