/*
 * Describes a functional item: its name, description, version, implemented interfaces, properties,
 * operations, the operations that raise events, and custom attributes. At least one interface is
 * required. A missing version becomes the empty version, and null or empty maps become a shared
 * empty map.
 */
package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Map;

@Version("1.1.0")
public final class ItemMetadata extends Details {

	private final String version;
	private final List<String> interfaces;
	private final Map<String, PropertyMetadata> properties;
	private final Map<String, OperationMetadata> operations;
	private final Map<String, OperationMetadata> eventableOperations;
	private final Map<String, String> attributes;

	public ItemMetadata(String name,
		String description,
		String version, List<String> interfaces,
		Map<String, PropertyMetadata> properties, Map<String, OperationMetadata> operations,
		Map<String, OperationMetadata> eventableOperations, Map<String, String> attributes) {
		super(name, description);
		this.version = (version == null) ? MetadataUtil.EMPTY_VERSION : version;
		// An item with no interfaces is rejected, so getInterfaces never returns an empty list.
		if (interfaces == null || interfaces.isEmpty()) {
			throw new IllegalArgumentException("Item interfaces expected");
		}
		this.interfaces = unmodifiableList(interfaces);
		this.properties = unmodifiableMap(properties);
		this.operations = unmodifiableMap(operations);
		this.eventableOperations = unmodifiableMap(eventableOperations);
		this.attributes = unmodifiableMap(attributes);
	}

	public String getVersion() {
		return version;
	}

	public List<String> getInterfaces() {
		return interfaces;
	}

	public Map<String, PropertyMetadata> getProperties() {
		return properties;
	}

	public Map<String, OperationMetadata> getOperations() {
		return operations;
	}

	public Map<String, OperationMetadata> getEventableOperations() {
		return eventableOperations;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Interfaces open the text right after the brace, so the description added by toStringBuffer
	 * is preceded by a space; attributes are not printed.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		appendNotNullData(sb, "{", TypeMetadata.listToString(interfaces));
		appendNotNullData(sb, ", properties=", properties);
		appendNotNullData(sb, ", operations=", operations);
		appendNotNullData(sb, ", eventableOperations=", eventableOperations);
		appendNotNullData(sb, ", version=", version);
		super.toStringBuffer(sb);
		sb.append('}');
		return sb.toString();
	}
}
