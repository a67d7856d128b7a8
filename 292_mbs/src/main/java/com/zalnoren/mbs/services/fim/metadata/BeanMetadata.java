/*
 * Holds a bean's version and its field metadata keyed by name. A missing version falls back to the
 * empty version, and null or empty fields become a shared empty map.
 */
package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

@Version("1.0.0")
public class BeanMetadata {

	private final String version;
	private final Map<String, FieldMetadata> fields;

	public BeanMetadata(String version, Map<String, FieldMetadata> fields) {
		this.version = (version == null) ? MetadataUtil.EMPTY_VERSION : version;
		this.fields = Details.unmodifiableMap(fields);
	}

	public String getVersion() {
		return version;
	}
	
	public Map<String, FieldMetadata> getFields() {
		return fields;
	}

	/**
	 * Both parts always print, since the constructor never leaves either of them null.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		Details.appendNotNullData(sb, "{version=", getVersion());
		Details.appendNotNullData(sb, ", fields=", getFields());
		sb.append('}');
		return sb.toString();
	}
}
