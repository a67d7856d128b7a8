package com.zalnoren.mbs.services.userpromptcondition;

import java.security.Permission;

import org.osgi.framework.Bundle;

/**
 * Package private fields are set directly within this package after construction; group,
 * customizers, priority and application stay unset until then.
 */
public final class UserPromptConditionCustomizerContext {
	Bundle bundle;
	String catalogName;
	String groupName;
	String message;
	Permission permission;
	UserPromptConditionApplicationCustomizer applicationCustomizer;
	UserPromptConditionPermissionCustomizer permissionCustomizer;
	int priority;
	Object application;
	String permInfo;
	
	/**
	 * Constructs context from the provided arguments.
	 */
	UserPromptConditionCustomizerContext(
			final Bundle bundle, 
			final String catalogName,
			final String message,
			final Permission permission) {
		this.bundle = bundle;
		this.catalogName = catalogName;
		this.message = message;
		this.permission = permission;
	}
	
	
	/**
	 * Returns the catalog name.
	 * @return the catalog name.
	 */
	public final String getCatalogName() {
		return catalogName;
	}
	
	
	/**
	 * Returns the group name.
	 * @return	the group name.
	 */
	public final String getGroupName(){
		return groupName;
	}
	
	/**
	 * Returns the message.
	 * @return	the message.
	 */
	public final String getMessage() {
		return message;
	}
	
	/**
	 * Returns the permission for which the user prompt is requested.
	 * @return	the permission 
	 */
	public final Permission getPermission(){
		return permission;
	}
	
	/**
	 * Returns the current UserPromptConditionApplicationCustomizer.
	 */
	public final UserPromptConditionApplicationCustomizer getApplicationCustomizer(){
		return applicationCustomizer;
	}
	
	/**
	 * Returns the current UserPromptConditionPermissionCustomizer.
	 */
	public final UserPromptConditionPermissionCustomizer getPermissionCustomizer(){
		return permissionCustomizer;
	}
	
	
	/**
	 * Returns the priority of the current requested UserPromptCondition.
	 * @return 	the priority.
	 */
	public final int getPriority(){
		return priority;
	}
	
	/**
	 * Returns the application for which the user prompt is requested.
	 * @return	the application.
	 */
	public final Object getApplication(){
		return application;
	}
	
	/**
	 * Returns the bundle ID.
	 * @return	the bundle ID (-1 if no bundle was specified).
	 */
	public final long getBundleID() {
		// -1 marks a context made without a bundle.
		return (bundle != null) ? bundle.getBundleId() : -1;
	}
	
	/**
	 * Returns true for an empty array; a null array throws NullPointerException.
	 */
	public final boolean areAllNull(final Object[] a) {
		for(int i = 0, n = a.length; i < n; i++) {
			if(a[i] != null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Leaves a trailing ", " after the last element, so for example {a, b} gives "[ a, b, ]".
	 */
	public final String arrayToString(final Object[] a){
		final StringBuffer sb = new StringBuffer();
		sb.append("[ ");
		for(int i = 0, n = a.length; i < n; i++) {
			sb.append(a[i]).append(", ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * <p>Filters a copy of the given class context, leaving the passed array unchanged.</p>
	 * @param classContext the class context to filter
	 * @param ignoredPackageNames the names used to ignore specific parts of the call stack
	 * @return the filtered class context
	 */
	public final Class[] filterClassContext(Class[] classContext, String[] ignoredPackageNames) {
		// The copy keeps the manager from changing the caller's array.
		int n = classContext.length;
		Class[] localClassContext = new Class[n];
		System.arraycopy(classContext, 0, localClassContext, 0, n);
		return UserPromptConditionCustomizerManager.filterClassContext(localClassContext, ignoredPackageNames);
	}
}
