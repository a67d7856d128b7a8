/*
 * Extends bean metadata with the UID of the factory that creates the bean, keeping the same
 * version and field defaults.
 */
package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

@Version("1.0.0")
public final class CreationMetadata extends BeanMetadata {

	private final String factoryUID;

	public CreationMetadata(String version, String factoryUID, Map<String, FieldMetadata> fields) {
		super(version, fields);
		this.factoryUID = factoryUID;
	}

	public String getFactoryUID() {
		return factoryUID;
	}

	/**
	 * Puts factoryUID between version and fields and omits it when null, e.g. {version=1.0.0,
	 * factoryUID=f, fields={}}.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		Details.appendNotNullData(sb, "{version=", getVersion());
		Details.appendNotNullData(sb, ", factoryUID=", factoryUID);
		Details.appendNotNullData(sb, ", fields=", getFields());
		sb.append('}');
		return sb.toString();
	}
}
