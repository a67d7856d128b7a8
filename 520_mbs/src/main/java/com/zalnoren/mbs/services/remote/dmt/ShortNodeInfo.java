package com.zalnoren.mbs.services.remote.dmt;

/**
 * A node in short, as a tree view lists it: its name, whether it has children (null for a leaf),
 * the start of a leaf's value as text, and the error met while reading it, if any.
 */
public class ShortNodeInfo {

	private String name;
	/**
	 * Null for a leaf, so test for null before unboxing.
	 */
	private Boolean hasChildren;
	/**
	 * Only the start of a leaf's value, as text, not the full value.
	 */
	private String value;
	/**
	 * Carries a read failure for this node, so a listing of children can report it next to the
	 * others.
	 */
	private String error;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(Boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
