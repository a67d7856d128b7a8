package com.zalnoren.mbs.services.scripting.bindings;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Public access to the FIM.
 */
@ProviderType
public interface FIMAccess {
	
    /**
     * @return the map of all currently registered items keyed by item name
     */
    Map<String, FunctionalItem> getItems();

    /**
     * List all functional items matching the filter. Specifying a <code>null</code> filter object
     * will return all items.
     * 
     * @param filter
     * @return a List of FunctionalItem objects
     * @throws InvalidSyntaxException
     */
    List<FunctionalItem> listItems(String filter) throws InvalidSyntaxException;

    /**
     * Registers an AbstractFunctionalItem to the FIM.
     * 
     * @param item the functional item to register
     * @throws IllegalStateException if an item with the same fiName is already registered
     */
    void register(AbstractFunctionalItem item) throws IllegalStateException;

    /**
     * @return the FIM helper object
     */
    FunctionalItemHelper getHelper();
    
    /**
     * @return the FIM invoker object
     */
    FunctionalItemInvoker getInvoker();
    
    /**
     * Scripting extension for getting the runtime value of a property. The underlying FIM invoker performs security 
     * checks if the property is secured.
     * 
     * @param item the functional item
     * @param propertyName the property name
     * @return the runtime value
     * @see FunctionalItemInvoker#getValue(FunctionalItem, String, Object, Object)
     */
    Object get(FunctionalItem item, String propertyName) throws InvocationTargetException;
    
    /**
     * Scripting extension for getting the runtime value of a property. The underlying FIM invoker performs security 
     * checks if the property is secured.
     * 
     * @param itemName the functional item name
     * @param propertyName the property name
     * @return the runtime value
     * @see FunctionalItemInvoker#getValue(FunctionalItem, String, Object, Object)
     */
    Object get(String itemName, String propertyName) throws InvocationTargetException;
    
    /**
     * Scripting extension for setting a property runtime value. The underlying FIM invoker performs security 
     * checks if the property is secured.
     * 
     * @param item the functional item
     * @param propertyName the property name
     * @param value the new value
     * @see FunctionalItemInvoker#setValue(FunctionalItem, String, Object, Object, Object)
     */
    void set(FunctionalItem item, String propertyName, Object value) throws InvocationTargetException;
    
    /**
     * Scripting extension for setting a property runtime value. The underlying FIM invoker performs security 
     * checks if the property is secured.
     * 
     * @param itemName the functional item name
     * @param propertyName the property name
     * @param value the new value
     * @see FunctionalItemInvoker#setValue(FunctionalItem, String, Object, Object, Object)
     */
    void set(String itemName, String propertyName, Object value) throws InvocationTargetException;
    
    /**
     * Scripting extension for invoking an item method with parameters. The underlying FIM invoker performs 
     * security checks if the method is secured.
     * 
     * @param item the functional item
     * @param methodName the method name
     * @param params the method parameters
     * @return the execution result
     * @see FunctionalItemInvoker#invoke(FunctionalItem, String, Object, Object...)
     */
    Object invoke(FunctionalItem item, String methodName, Object... params) throws InvocationTargetException;
    
    /**
     * Scripting extension for invoking an item method with parameters. The underlying FIM invoker performs 
     * security checks if the method is secured.
     * 
     * @param itemName the functional item name
     * @param methodName the method name
     * @param params the method parameters
     * @return the execution result
     * @see FunctionalItemInvoker#invoke(FunctionalItem, String, Object, Object...)
     */
    Object invoke(String itemName, String methodName, Object... params) throws InvocationTargetException;

}
