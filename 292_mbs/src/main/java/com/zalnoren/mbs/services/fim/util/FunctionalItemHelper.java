package com.zalnoren.mbs.services.fim.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This utility interface providers methods which helps for the FunctionalItem processing.
 * <p>
 * The responsibility of this class is to <br>
 * <ul>
 *  <li>To extract the FunctionalItem interfaces from an specific object.</li>
 *  <li>To find metadata for a FunctionalItem interfaces</li>
 *  <li>To find an getter/setter/operation on given FunctionalItem.</li>
 *  <li>To processing (invoking) methods on the Bean for get/ set property values</li>
 *  <li>To find Class </li>
 *  <li>....</li>
 * </ul>
 */
@ProviderType
public interface FunctionalItemHelper {

    /**
     * Constant for the object which store the property value in the property map (for createInstance)
     */
    static final String PROPERTY_VALUE = "value";

    /**
     * Looks up and returns the functional interfaces' class hierarchy implemented
     * by an object that is one of the following:
     * <ul>
     * <li> FunctionalItem service object
     * <li> Service object of another FIM service, e.g. FunctionalItemBundle
     * <li> Service object of a service, inheriting and extending the FIM interfaces
     * </ul>
     * If the passed object is not a member of the above group, an empty list
     * is returned.
     *
     * @param serviceObject object to find the functional interfaces for
     * @return a list of functional interfaces' class, may be empty or a list of interfaces in descending order of their extension
     */
    List<Class<?>> getItemInterfaces(final Class<?> serviceObject);

    /**
     * Looks up and returns the <code>ItemMetadata</code> implemented
     * by the specified <code>FunctionalItem</code> interface.
     *
     * @param itemClass the class of the <code>FunctionalItem</code> interface
     * @return the <code>ItemMetadata</code> of the specified <code>FunctionalItem</code> interface
     */
    <T> ItemMetadata getItemMetadata(Class<T> itemClass);
    
    /**
     * Looks up and returns the <code>BeanMetadata</code> implemented
     * by the specified <code>Bean</code> interface.
     *
     * @param beanClass the class of the <code>Bean</code> interface
     * @return the <code>BeanMetadata</code> of the specified <code>Bean</code> interface
     */
    <T> BeanMetadata getBeanMetadata(Class<T> beanClass);
    
    /**
     * Looks up and returns the <code>CreationMetadata</code> implemented
     * by the specified <code>FunctionalItem</code> interface.
     *
     * @param itemClass the class of the <code>FunctionalItem</code> interface
     * @return the <code>CreationMetadata</code> of the specified <code>FunctionalItem</code> interface
     */
    <T> CreationMetadata getCreationMetadata(Class<T> itemClass);
    
    /**
     * 
     * @param item
     * @param name
     * @return found <code>Method</code> for given <code>name</code> property from <code>item</code>getters and <code>null</code> if there is no such property.
     */
    Method findGetter(Object item, String name);
    
    /**
     * 
     * @param item
     * @param name
     * @return found <code>Method</code> for given <code>name</code> property from <code>item</code> setters and <code>null</code> if there is no such property.
     */
    Method findSetter(Object item, String name);
    
    /**
     * 
     * @param item
     * @param name
     * @return found <code>Method</code> for given <code>name</code> operation from the <code>item</code> and <code>null</code> if there is no such operation.
     */
    Method findOperation(final FunctionalItem item, String name);
    
    /**
     * <code>getProperty</code> from the underlying Bean.
     * Properties' values are converted by using the <code>TypeConverter</code> interface according to their metadata in the ItemMetadata and BeanMetadata.
     * 
     * @param item
     * @param name
     * @return the property value
     * @deprecated This method is deprecated and shouldn't be used anymore. It doesn't process possible errors. A more flexible FunctionalItemInvoker provided by 
     * the <code>getInvoker</code> class could be used to process also possible errors ({@link #getInvoker()})
     */
    @Deprecated
    Object getProperty(FunctionalItem item, String name);
    
    /**
     * <code>setProperty</code> from the underlying Bean.
     * Properties' values are converted by using the <code>TypeConverter</code> interface according to their metadata in the ItemMetadata and BeanMetadata.
     * 
     * @param item
     * @param name
     * @param value
     * @deprecated This method is deprecated and shouldn't be used anymore. It doesn't process possible errors. A more flexible FunctionalItemInvoker provided by 
     * the <code>getInvoker</code> class could be used to process also possible errors ({@link #getInvoker()})
     */
    @Deprecated
    void setProperty(FunctionalItem item, String name, Object value);
    
    /**
     * <code>invoke</code> of the underlying bean method.
     * 
     * @param item
     * @param name
     * @param args
     * @return the operation value
     * @deprecated This method is deprecated and shouldn't be used anymore. It doesn't process possible errors. A more flexible FunctionalItemInvoker provided by 
     * the <code>getInvoker</code> class could be used to process also possible errors ({@link #getInvoker()})
     */
    @Deprecated
    Object invokeOperation(FunctionalItem item, String name, Object... args);

    /**
     * Method which can create an Bean object with a list of given <code>properties</code>.
     * This method could be used e.g. if FunctionalItembundle need to be create.
     * 
     * @param <T> Bean type
     * @param beanType
     * @param properties as a map of property name and property value
     * @return a Bean object with a given properties.
     * @deprecated This method is deprecated and shouldn't be used anymore. It doesn't process possible errors. A more flexible FunctionalItemInvoker provided by 
     * the <code>getInvoker</code> class could be used to process also possible errors ({@link #getInvoker()})    
     */
    @Deprecated
    <T> T createInstance(Class<T> beanType, Map<String, ?> properties);
    
    /**
     * Returns the Class object associated with the class or interface
     * with the given string name.
     * 
     * @param className
     * @return the class of specified <code>className</code>
     * @throws ClassNotFoundException
     */
    Class<?> findClass(String className) throws ClassNotFoundException;

    /**
     * Returns the invoker that reports failures as InvocationTargetException, unlike the
     * deprecated get, set, invoke and create methods here.
     */
    FunctionalItemInvoker getInvoker();
    
    /**
     * Returns the converter used to map property and operation values to and from their metadata
     * types.
     */
    TypeConverter getConverter();
}
