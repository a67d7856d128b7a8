/*
 * Maps each resource kind to its string code and sorts a content type string into a kind by its
 * prefix.
 */
package com.hg.osgi.fwk.management.resources.enums;

import com.hg.osgi.fwk.management.resources.constants.ResourceTypeConstants;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Specific resource types to retrieve on demand image, video, or other specific
 * resource
 * 
 */
public enum ResourceType {
	IMG(ResourceTypeConstants.IMG),
	VIDEO(ResourceTypeConstants.VIDEO),
	OTHER(ResourceTypeConstants.OTHER),
	THUMBNAIL(ResourceTypeConstants.THUMBNAIL);

	private String type;

	@CoverageIgnore(reason = "trivial")
	private ResourceType(String type) {
		this.type = type;
	}

	/**
	 * Prefixes are checked in the order image, video, thumbnail. Null or any other value, e.g.
	 * "application/pdf", gives OTHER. The match is case-sensitive, so "Image/png" also gives
	 * OTHER.
	 */
	public static ResourceType getResourceType(String contentType) {
		if (contentType == null) {
			return OTHER;
		}
		if (contentType.startsWith("image")) {
			return IMG;
		}
		if (contentType.startsWith("video")) {
			return VIDEO;
		}
		if (contentType.startsWith("thumbnail")) {
			return THUMBNAIL;
		}
		return OTHER;
	}

	public String getType() {
		return type;
	}
}
