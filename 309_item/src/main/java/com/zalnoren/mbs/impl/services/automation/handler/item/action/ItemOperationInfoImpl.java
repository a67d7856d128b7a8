/*
 * Plain holder for one operation call on an item: which item it was (uid, name, attributes, object
 * class), which operation ran with which arguments, and what that operation returned. Every field
 * starts null, only the setters change it, and no value is checked.
 */
package com.zalnoren.mbs.impl.services.automation.handler.item.action;

import com.zalnoren.mbs.services.automation.handler.ItemOperationInfo;

import java.util.List;
import java.util.Map;

/**
 * The record an item operation action fills in for each functional item it invoked.
 */
public class ItemOperationInfoImpl implements ItemOperationInfo {

	private String uid;
	private String name;
	/**
	 * The map is stored as given, not copied, so later changes by whoever built it show through
	 * getAttributes.
	 */
	private Map<String, ?> attributes;
	private String objectClass;
	private String operationName;
	/**
	 * Likewise, the argument list is shared with the caller and not copied.
	 */
	private List<Object> operationArguments;
	private Object operationResult;

	@Override
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, ?> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	@Override
	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	@Override
	public List<Object> getOperationArguments() {
		return operationArguments;
	}

	public void setOperationArguments(List<Object> operationArguments) {
		this.operationArguments = operationArguments;
	}

	@Override
	public Object getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(Object operationResult) {
		this.operationResult = operationResult;
	}
}
