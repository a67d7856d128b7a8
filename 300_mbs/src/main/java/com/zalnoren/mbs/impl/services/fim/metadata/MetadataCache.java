package com.zalnoren.mbs.impl.services.fim.metadata;

import com.zalnoren.mbs.impl.services.fim.util.TypeCreationWrapper;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

/**
 * The <code>MetadataCache</code> serves as cache for item, bean and enum
 * metadata and for type creation wrappers.
 * 
 */
public final class MetadataCache implements SynchronousBundleListener {
	
	/**
	 * Stores item metadata.
	 */
	private final Map<Class<?>, ItemMetadata> icache;
	
	/**
	 * Stores bean metadata.
	 */
	private final Map<Class<?>, BeanMetadata> bcache;
	
	/**
	 * Stores bean types' creation wrappers.
	 */
	private final Map<Class<?>, TypeCreationWrapper> ccache;
	
	/**
	 * Stores information about enums.
	 */
	private final Map<Class<?>, List<EnumConstMetadata>> ecache;
	
	/**
	 * Indicates whether the cache is still active or has been already disposed
	 */
	private volatile boolean running;
	
	/**
	 * Keys are held weakly, so an entry drops out once its class is no longer strongly reachable;
	 * a load factor of 1 lets each map fill to its full capacity before it resizes.
	 */
	public MetadataCache() {
		ecache = new WeakHashMap<Class<?>, List<EnumConstMetadata>>(10, 1f);
		icache = new WeakHashMap<Class<?>, ItemMetadata>(20, 1f);
		bcache = new WeakHashMap<Class<?>, BeanMetadata>(10, 1f);
		ccache = new WeakHashMap<Class<?>, TypeCreationWrapper>(10, 1f);
		
		running = true;
	}
	
	/**
	 * Retrieves information about parameter type enum.
	 * 
	 * @param clazz the enum type
	 * @return list of enumeration constants if the type is discovered as enum and previously stored into the cache
	 * otherwise <code>null</code> is returned
	 */
	public List<EnumConstMetadata> getEnumConstants(Class<?> clazz) {
		synchronized (ecache) {
			return ecache.get(clazz);
		}
	}
	
	/**
	 * Stores an <code>EnumConstMetadata</code> list in cache.
	 * 
	 * @param clazz the enum class key
	 * @param constants a list of the enum's constants parts metadata
	 */
	public void putEnumConstants(final Class<?> clazz, final List<EnumConstMetadata> constants) {
		// A null or empty list is never cached, so a later get still returns null and the caller
		// has to rebuild the data.
		if (constants == null || constants.isEmpty()) {
			return;
		}
		
		synchronized (ecache) {
			// Checked under the same lock that dispose takes before it clears the map, so a put
			// that races with dispose either lands before the clear or is dropped, and never
			// refills a disposed cache.
			if (running) {
				ecache.put(clazz, constants);
			}
		}
	}
	
	/**
	 * Retrieves item's metadata from the cache.
	 * 
	 * @param clazz the item class
	 * @return ItemMetadata for the item if it has been stored into the cache otherwise <code>null</code> is returned
	 */
	public ItemMetadata getItemMetadata(Class<?> clazz) {
		synchronized (icache) {
			return icache.get(clazz);
		}
	}
	
	/**
	 * Stores an <code>ItemMetadata</code> object in cache.
	 * 
	 * @param clazz the corresponding item's class
	 * @param md the metadata
	 */
	public void putItemMetadata(Class<?> clazz, ItemMetadata md) {
		if (md == null) {
			return;
		}
		
		synchronized (icache) {
			if (running) {
				icache.put(clazz, md);
			}
		}
	}
	
	/**
	 * Retrieves bean's metadata from the cache.
	 * 
	 * @param clazz the bean class
	 * @return BeanMetadata for the bean class if it has been stored into the cache otherwise <code>null</code> is returned
	 */
	public BeanMetadata getBeanMetadata(Class<?> clazz) {
		synchronized (bcache) {
			return bcache.get(clazz);
		}
	}
	
	/**
	 * Stores a <code>BeanMetadata</code> object for a bean type, if it has any fields
	 * 
	 * @param clazz the bean type
	 * @param bean the metadata
	 */
	public void putBeanMetadata(Class<?> clazz, BeanMetadata bean) {
		if (bean == null) {
			return;
		}
		
		Map<String, FieldMetadata> fields = bean.getFields();
		// Beans with no fields are not cached, so getBeanMetadata returns null for them every
		// time.
		if (fields == null || fields.isEmpty()) {
			return;
		}
		
		synchronized (bcache) {
			if (running) {
				bcache.put(clazz, bean);
			}
		}
	}
	
	/**
	 * Retrieves creation wrapper for bean type, from cache
	 * 
	 * @param clazz the bean type
	 * @return the creation wrapper object if the bean type has been parsed for creation and stored into the cache earlier
	 * otherwise <code>null</code> is returned
	 */
	public TypeCreationWrapper getCreationWrapper(Class<?> clazz) {
		synchronized (ccache) {
			return ccache.get(clazz);
		}
	}
	
	/**
	 * stores creation wrapper for bean class
	 * 
	 * @param clazz the bean type
	 * @param cw the creation wrapper for the bean class
	 */
	public void putCreationWrapper(Class<?> clazz, TypeCreationWrapper cw) {
		// Unlike the other put methods this one has no null check, so a null wrapper is stored and
		// reads back the same as a missing entry.
		synchronized (ccache) {
			if (running) {
				ccache.put(clazz, cw);
			}
		}
	}
	
	/**
	 * Destroys the cache.
	 */
	public void dispose() {
		// This check is not atomic with the write below, so two concurrent calls may both clear
		// the maps; clearing twice does no harm.
		if (!running) {
			return;
		}
		
		running = false;
		
		// clear caches
		synchronized (ecache) {
			ecache.clear();
		}
		
		synchronized (icache) {
			icache.clear();
		}
		
		synchronized (bcache) {
			bcache.clear();
		}
		
		synchronized (ccache) {
			ccache.clear();
		}
	}
	
	/**
	 * Removes the classes of a bundle from the caches when the bundle is unresolved
	 */
	public void bundleChanged(BundleEvent event) {
		// After dispose the maps are already empty, so there is nothing to clean.
		if (!running) {
			return;
		}
		
		// delete classes on bundle unresolving
		if (event.getType() == BundleEvent.UNRESOLVED) {
			synchronized (bcache) {
				cleanClasses(bcache, event.getBundle());
			}
			
			synchronized (ccache) {
				cleanClasses(ccache, event.getBundle());
			}
			
			synchronized (ecache) {
				cleanClasses(ecache, event.getBundle());
			}
			
			synchronized (icache) {
				cleanClasses(icache, event.getBundle());
			}
		}
	}
	
	/**
	 * Cleans properly classes from the map.
	 * 
	 * @param map the map which is cleaned
	 * @param bnd the bundle in which the classes must be cleared.
	 */
	private static void cleanClasses(final Map<Class<?>, ?> map, final Bundle bnd) {
		Iterator<Class<?>> keysIter = map.keySet().iterator();
		while (keysIter.hasNext()) {
			Class<?> next = keysIter.next();
			// Compared by identity, so only classes loaded by this exact bundle are removed.
			// Classes that belong to no bundle give null and are kept.
			if (FrameworkUtil.getBundle(next) == bnd) {
				// The removal goes through the iterator so the key set is not changed while it is
				// being walked; the caller holds the map's lock.
				keysIter.remove();
			}
		}
	}
}
