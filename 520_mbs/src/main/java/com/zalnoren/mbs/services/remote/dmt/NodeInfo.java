package com.zalnoren.mbs.services.remote.dmt;

/**
 * All that remote callers read of a node in one call: name, whether it has children, value,
 * title, type, ACL and effective ACL, version and timestamp. A property the node does not
 * support is null.
 */
public class NodeInfo {

	private String name;
	/**
	 * Boxed, like the other fields, so that null can mean the node does not support the property.
	 */
	private Boolean hasChildren;
	private DmtData value;
	private String title;
	private String type;
	private String acl;
	private String effectiveAcl;
	private Integer version;
	private Long timestamp;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the Boolean itself, so null (not supported) stays distinct from false.
	 */
	public Boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(Boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public DmtData getValue() {
		return value;
	}

	public void setValue(DmtData value) {
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAcl() {
		return acl;
	}

	public void setAcl(String acl) {
		this.acl = acl;
	}

	public String getEffectiveAcl() {
		return effectiveAcl;
	}

	public void setEffectiveAcl(String effectiveAcl) {
		this.effectiveAcl = effectiveAcl;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
