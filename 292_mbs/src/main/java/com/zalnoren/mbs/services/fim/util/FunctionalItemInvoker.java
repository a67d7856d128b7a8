package com.zalnoren.mbs.services.fim.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Reflective access to item properties and operations; failures inside the target are wrapped in
 * InvocationTargetException instead of being swallowed.
 */
@ProviderType
public interface FunctionalItemInvoker {

    /**
     * Reads the named property of the item; a failure inside the getter is delivered wrapped.
     */
    public Object getProperty(FunctionalItem item, String name)
        throws InvocationTargetException;

    /**
     * Writes the named property; a failure inside the setter is delivered wrapped.
     */
    public void setProperty(FunctionalItem item, String name, Object value)
        throws InvocationTargetException;

    /**
     * Runs the named operation with the given parameters and returns its result.
     */
    public Object invokeOperation(FunctionalItem item, String name, Object... params)
        throws InvocationTargetException;

    /**
     * Builds an instance of the bean type from a map of property names to values.
     */
    public <T> T createInstance(Class<T> beanType, Map<String, ?> properties)
        throws InvocationTargetException;

    /**
     * As above, but the type is given by class name and so must be resolvable to a class first.
     */
    public Object createInstance(String className, Map<String, ?> properties)
        throws InvocationTargetException;

	/**
	 * Convert supplied object to a map with String keys, according to
	 * the specified metadata.
	 * 
	 * @param object the object to be converted
	 * @param md the metadata describing a structure, corresponding to the
	 * fields of the object
	 * @return the converted map
	 * @throws InvocationTargetException if the conversion of some of the object
	 * property values to their specified types throws an uncaught exception
	 */
	public Map<String, ?> toMap(Object object, TypeMetadata md)
			throws InvocationTargetException;
	
	/**
	 * Convert supplied array or <code>java.util.List</code> to a
	 * <code>java.util.List</code> of maps with String keys and values, according 
	 * to the specified metadata.
	 * 
	 * @param container <code>java.util.List</code> or array to be converted
	 * @param md the metadata describing a structure, corresponding to a
	 * single item in the container
	 * @return the <code>java.util.List</code> of converted maps
	 * @throws InvocationTargetException if the conversion of some of the object
	 * property values to their specified types or extraction of the items from 
	 * the container throw an uncaught exception
	 */
	public Object containerToMap(Object container, TypeMetadata md)
			throws InvocationTargetException;
	
    /**
     * Convert supplied object to a map with String keys to be used for creation
     * of the object.
     * 
     * @param object the object to be converted
     * @param clazz the <code>FunctionalItem</code> interface the values have 
     * to conform to
     * @return the converted map
     * 
     * @throws InvocationTargetException if the conversion of some of the object
     * property values to their specified types throws an uncaught exception
     */
    public Map<String,?> toCreationMap(Object object, Class clazz)
            throws InvocationTargetException;
    
    /**
     * Convert supplied object to a map with String keys to be used for creation
     * of the object with the <code>createInstance</code> method if the supplied 
     * object has multiple <code>FunctionalItem</code> interfaces.
     * 
     * @param object the object to be converted
     * @param itemInterfaces list of all <code>FunctionalItem</code> interfaces
     * the supplied object implements
     * @return the converted map
     * 
     * @throws InvocationTargetException if the conversion of some of the object
     * property values to their specified types throws an uncaught exception
     * @throws IllegalArgumentException if the list of implemented interfaces is empty
     */
    public Object containerToCreationMap(Object object, List<Class<?>> itemInterfaces)
            throws InvocationTargetException;
}
