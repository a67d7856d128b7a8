package com.zalnoren.mbs.services.remote.dmt;

/**
 * The meta data of a node as remote callers get it: description, value range (null where the
 * node sets none), scope, format, occurrence, and which of the operations ADD, DELETE, EXECUTE,
 * GET and REPLACE the node allows (in that order).
 */
public class MetaNode {

	private String description;
	/**
	 * Boxed so that null can mean the node sets no lower bound.
	 */
	private Double min;
	/**
	 * Boxed so that null can mean the node sets no upper bound.
	 */
	private Double max;
	private int scope;
	private int format;
	private Integer maxOccurence;
	private boolean zeroOccurenceAllowed;
	/**
	 * Five flags, in the order ADD, DELETE, EXECUTE, GET, REPLACE. For example, index 2 tells
	 * whether EXECUTE is allowed.
	 */
	private boolean[] validOperations;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public Integer getMaxOccurence() {
		return maxOccurence;
	}

	public void setMaxOccurence(Integer maxOccurence) {
		this.maxOccurence = maxOccurence;
	}

	public boolean isZeroOccurenceAllowed() {
		return zeroOccurenceAllowed;
	}

	public void setZeroOccurenceAllowed(boolean zeroOccurenceAllowed) {
		this.zeroOccurenceAllowed = zeroOccurenceAllowed;
	}

	public boolean[] getValidOperations() {
		return validOperations;
	}

	public void setValidOperations(boolean[] validOperations) {
		this.validOperations = validOperations;
	}
}
