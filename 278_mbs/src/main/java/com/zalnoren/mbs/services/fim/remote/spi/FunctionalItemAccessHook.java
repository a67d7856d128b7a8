package com.zalnoren.mbs.services.fim.remote.spi;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface is used to check access to functional items by other bundles.
 */
@ConsumerType
public interface FunctionalItemAccessHook
{
	/**
     * Check whether the functional item is visible (can be accessed) for the caller.
	 * 
	 * @param uid The UID that has been requested by caller
	 * @param attributes The attributes defining caller's context
	 * @return boolean Whether the item is visible or not
     */
    boolean checkFunctionalItem(String uid, Map<String, ?> attributes);

    /**
     * Check whether a property can be fetched.
     * 
     * @param uid The UID that has been requested by caller
     * @param property The property to be fetched
     * @param attributes The attributes of the caller.
     * @return boolean Indicates whether the property can be fetched.
     */
    boolean checkGetProperty(String uid, String property, Map<String, ?> attributes);

    /**
     * Check whether a property value can be updated.
     * 
     * @param uid The UID that has been requested by caller
     * @param property The property to be updated
     * @param attributes The attributes of the caller.
     * @return boolean Indicates whether the property value should be updated.
     */
    boolean checkSetProperty(String uid, String property, Map<String, ?> attributes);
    
    /**
     * Check whether an operation can be invoked.
     * 
     * @param uid The UID that has been requested by caller
     * @param signature The operation signature
     * @param attributes The attributes of the caller.
     * @return boolean Indicates whether the operation should be invoked.
     */
    boolean checkInvokeOperation(String uid, String signature, Map<String, ?> attributes);
}
