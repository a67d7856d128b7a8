/*
 * Tracks ObjectFactory services in the OSGi registry and answers which factory handles a given
 * Java class or config type name. Registered factories are kept in a static list in arrival order,
 * and successful lookups in a static cache, both guarded by one lock, so every tracker instance
 * shares them. Each lookup tries the cache, then the built-in CommonObjectFactory, then the
 * registered factories in order; the first match wins. Removing a service clears the whole cache;
 * release closes the tracker and empties both.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ObjectFactoryTracker implements ServiceTrackerCustomizer{                                                          
	private static CommonObjectFactory commonFactory = new CommonObjectFactory();
	private static List factories = new ArrayList(5);
	/**
	 * Holds Class keys and config type String keys in one map; misses are never stored, so an
	 * unknown type is searched again on each call.
	 */
	private static Map cache = new HashMap(30);
	private static Object lock = new Object();
	private final String filter = "(objectClass=" + ObjectFactory.class.getName() + ")"; //$NON-NLS-1$//$NON-NLS-2$
	private BundleContext bc = null;
	private ServiceTracker tracker = null;
    
	/**
	 * If the filter is rejected, the tracker stays null and no factories are ever added; release
	 * then skips closing it.
	 */
	public ObjectFactoryTracker (BundleContext bc) {
		this.bc = bc;
		try	{
			tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
			tracker.open();
		} catch (InvalidSyntaxException ise) {
			//do nothing
		}
	}
	
	public void release() {
		if (tracker != null) {
			tracker.close();
			tracker = null;			
		}
		synchronized (lock) {
			factories.clear();
			cache.clear();
		}
	}

    public static ObjectFactory getFactory(Object o){
    	return getFactory(o.getClass());
    }
    
    /**
     * For example, a class that CommonObjectFactory names is cached against it, so a registered
     * factory that also handles that class is never consulted for it.
     */
    public static ObjectFactory getFactory(Class clazz){
		synchronized (lock) {
			ObjectFactory factory = (ObjectFactory)cache.get(clazz);
			if(factory != null){
				return factory;
			}
			if(commonFactory.getTypeName(clazz) != null){
				cache.put(clazz, commonFactory);
				return commonFactory;
			}
			
			factory = searchFactory(clazz);
			if(factory != null){
				cache.put(clazz, factory);
			}
			return factory;
		}		
    }
    
    public static String getConfigType(Object o){
    	ObjectFactory f = getFactory(o);
    	return f != null ? f.getConfigTypeName(o) : null;
    }
    
    public static ObjectFactory getFactory(String objectType){
		synchronized (lock) {
			ObjectFactory factory = (ObjectFactory)cache.get(objectType);
			if(factory != null){
				return factory;
			}
			if(commonFactory.isSupported(objectType)){
				cache.put(objectType, commonFactory);
				return commonFactory;
			}
			
			factory = searchFactory(objectType);
			if(factory != null){
				cache.put(objectType, factory);
			}
			return factory;
		}		
    }
    
    /**
     * Throws instead of returning null when no factory accepts configType.
     */
    public static Object createObject(String value, String configType){
       	ObjectFactory f = getFactory(configType);
		if(f != null){
			return f.parse(value, configType);
		}
		throw new IllegalArgumentException("Invalid config type: " +  configType); //$NON-NLS-1$
    }
    
    public Object addingService(ServiceReference ref) {
    	Object service = bc.getService(ref);
 	    // Returning null for other services tells ServiceTracker not to track them.
 	    if(service instanceof ObjectFactory) {
 	    	synchronized (lock) {
 	    		factories.add(service);    			
			}
 	    	return service;
 	    }
 	    return null;
	}

	public void modifiedService(ServiceReference ref, Object serice) {
		//do nothing
	}

	public void removedService(ServiceReference ref, Object service) {
    	if(service instanceof ObjectFactory) {
    		synchronized (lock) {
	    		// The whole cache is dropped, not only the entries for this factory, because any
	    		// cached entry might point to it.
	    		cache.clear();
	    		factories.remove(service);
			}
    	}
	}

	/**
	 * Called only while getFactory holds the lock; the first factory in registration order that
	 * names the class wins.
	 */
	private static ObjectFactory searchFactory(Class clazz){
		ObjectFactory factory = null;
		for(int i = 0; i < factories.size(); i++){
			 factory = (ObjectFactory)factories.get(i);
			if(factory.getConfigTypeName(clazz) != null){
				return factory;
			}
		}
		return null;
	}

	private static ObjectFactory searchFactory(String objectType){
		ObjectFactory factory = null;
		for(int i = 0; i < factories.size(); i++){
			 factory = (ObjectFactory)factories.get(i);
			if(factory.isSupported(objectType)){
				return factory;
			}
		}
		return null;
	}
	
	/**
	 * Merges the type names from all factories; duplicates collapse in the set, and the array
	 * order is unspecified.
	 */
	public static String [] getSupportedTypes(){
		Set set = new HashSet();
		synchronized (lock) {
			String[] types = commonFactory.getSupportedTypes();
			set.addAll(Arrays.asList(types));
			for (int i = 0; i < factories.size(); i++) {
				ObjectFactory factory = (ObjectFactory) factories.get(i);
				types = factory.getSupportedTypes();
				set.addAll(Arrays.asList(types));
			}
		}
		String [] result = new String[set.size()];
		result = (String[])set.toArray(result); 
		return result;
	}
	
}
