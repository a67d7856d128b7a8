/*
 * Serializable transfer object for one channel parameter with a value, a name and a string id,
 * linked to ParameterImpl as its mappable entity. getEditableProperties turns it into the map form
 * used for editing, and equals and hashCode both compare the same three fields.
 */
package com.welvera.easy.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.easy.channel.model.ParameterImpl;
import com.hg.osgi.fwk.utils.rest.HasLinkedMappableEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

public final class ParameterChannelDTO implements Serializable, HasLinkedMappableEntity {

	private static final long serialVersionUID = 1L;

	private String value;

	/**
	 * JSON and XML both use the all-lowercase name "parametername".
	 */
	@SerializedName("parametername")
	@XmlElement(name = "parametername")
	private String parameterName;

	private String id;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parametername) {
		this.parameterName = parametername;
	}

	public Map<String, Object> getEditableProperties() {
		Map<String, Object> attributesMap = new HashMap<>();
		// The id must be a decimal number; a null or non-numeric id makes Long.valueOf throw
		// NumberFormatException. The keys "id", "value" and "name" do not all match the field
		// names.
		attributesMap.put("id", Long.valueOf(id));
		attributesMap.put("value", value);
		attributesMap.put("name", parameterName);
		return attributesMap;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, null-safe, so equal objects hash alike.
		return Objects.hash(value, parameterName, id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ParameterChannelDTO))
			return false;
		ParameterChannelDTO other = (ParameterChannelDTO) obj;
		boolean equals = Objects.equals(value, other.getValue());
		equals &= Objects.equals(parameterName, other.getParameterName());
		equals &= Objects.equals(id, other.getId());
		return equals;
	}

	@Override
	public Class<?> getMappableEntityClass() {
		return ParameterImpl.class;
	}

}
