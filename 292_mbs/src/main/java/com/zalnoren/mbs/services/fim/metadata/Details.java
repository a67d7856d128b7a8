/*
 * Base for named, described metadata. Its package-level helpers append non-null values to string
 * builders and turn null or empty collections into shared empty read-only ones.
 */
package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

@Version("1.0.0")
@ProviderType
public abstract class Details {

	private final String name;
	private final String description;

	/**
	 * The constructor is package-private, so only classes in this package can extend this class.
	 */
	Details(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	final void toStringBuffer(StringBuilder sb) {
		if (description == null) {
			return;
		}
		// A length above one means text already follows the opening brace, so a separating space
		// is added, e.g. "{x" becomes "{x description='d'".
		if (sb.length() > 1) {
			sb.append(" description='");
		} else {
			sb.append("description='");
		}
		sb.append(description);
		sb.append('\'');
	}
	
	static final void appendNotNullData(StringBuilder sb, String key, Object value) {
		if (value == null) {
			return;
		}
		sb.append(key).append(value);
	}
	
	static final <T> List<T> unmodifiableList(List<? extends T> list) {
		if (list == null || list.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * Non-empty maps are wrapped as read-only views, so later changes to the passed map still show
	 * through.
	 */
	static final <K, V> Map<K, V> unmodifiableMap(Map<? extends K, ? extends V> map) {
		if (map == null || map.isEmpty()) {
			return Collections.EMPTY_MAP;
		}
		return Collections.unmodifiableMap(map);
	}
}
