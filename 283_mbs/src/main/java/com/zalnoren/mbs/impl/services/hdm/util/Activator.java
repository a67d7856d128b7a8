package com.zalnoren.mbs.impl.services.hdm.util;

import com.zalnoren.mbs.impl.services.hdm.util.async.AsyncDCOImpl;
import com.zalnoren.mbs.impl.services.hdm.util.event.ZoneUtilityImpl;
import com.zalnoren.mbs.impl.services.hdm.util.metadata.MetaDataImpl;
import com.zalnoren.mbs.impl.services.hdm.util.spi.PersistentHomeDeviceStorageImpl;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A bundle activator.
 */
public class Activator implements BundleActivator {
	/**
	 * Provides access to the persistent storage.
	 */
	public static PersistentHomeDeviceStorageImpl storage =
		new PersistentHomeDeviceStorageImpl();

	/**
	 * Provides access to the meta data.
	 */
	public static MetaDataImpl metadata = new MetaDataImpl();
	
	public static BundleContext bc;
	
	/**
	 * For setting the names of the services with which the ZoneUtility
	 * impl should be registered.
	 */
	private static final String[] ZONE_UTILITY_CLASSES = {(Activator.zoneUtilityClass == null? (Activator.zoneUtilityClass = classForName("com.zalnoren.mbs.services.hdm.util.event.ZoneUtility")) : Activator.zoneUtilityClass).getName(), (Activator.eventHandlerClass == null? (Activator.eventHandlerClass = classForName("org.osgi.service.event.EventHandler")) : Activator.eventHandlerClass).getName()};
	
	private  ServiceRegistration zoneUtilReg;
	
	private  ZoneUtilityImpl zoneUtil;
	
	/**
	 * Tracks the thread pool service used by executeThread.
	 */
	private static ServiceTracker threadPoolTracker;
		
	
	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {
		Activator.bc = bc;
		Log.open(bc);
		// The bundle context and log must be set before storage starts; stop() undoes these steps
		// roughly in reverse.
		storage.start();		
		zoneUtil = new ZoneUtilityImpl();
		Hashtable props = new Hashtable(3);
		// With this filter the handler receives only events under the zones topic tree.
		props.put("event.topics", "com/zalnoren/mbs/services/hdm/zones/*");
		zoneUtilReg = bc.registerService(ZONE_UTILITY_CLASSES, zoneUtil, props);
		
		threadPoolTracker = new ServiceTracker(bc, (threadPoolManagerClass == null? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName(), null);
		threadPoolTracker.open();
		
		AsyncDCOImpl.open();
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) throws Exception {
		
		// LoadClassImpl ungets its PackageAdmin through Activator.bc, so it is closed while bc is
		// still set.
		LoadClassImpl.close();
		AsyncDCOImpl.close();
		if (threadPoolTracker != null) {
			threadPoolTracker.close();
			threadPoolTracker = null;
		}
		if (zoneUtilReg != null) {
			zoneUtilReg.unregister();
			zoneUtilReg = null;
		}
		if (zoneUtil != null) {
			zoneUtil.close();
			zoneUtil = null;
		}
		Activator.bc = null;
		storage.close();
		metadata.close();
		Log.close();
	}
	
	/**
	 * Runs the job in the thread pool if one is available, otherwise in a new thread.
	 */
	public static void executeThread(Runnable job, String threadName) {
		// A local copy guards against stop() clearing the field between the null check and its
		// use.
		ServiceTracker tracker = threadPoolTracker;
		if (tracker != null) {
			ThreadPoolManager threadPool;
			synchronized (tracker) {
				threadPool = (ThreadPoolManager)tracker.getService();
			}
			if (threadPool != null) {
				threadPool.execute(job, threadName);
				return;
			}			
		}		
		// With no tracker or no pool service, a dedicated thread runs the job so it is never
		// dropped.
		new Thread(job, threadName).start();		
	}
	
	public static void throwIllegalArgumentException(String message, String logProperty){
		if(Log.getDebug(logProperty)){
			Log.debug(logProperty, message, null);
		}
		throw new IllegalArgumentException(message);
	}
	
	public static void throwRuntimeException(String message, String logProperty){
		if(Log.getDebug(logProperty)){
			Log.debug(logProperty, message, null);
		}
		throw new RuntimeException(message);
	}
	
	public static void throwRuntimeException(String message, Throwable t, String logProperty){
		if(Log.getDebug(logProperty)){
			Log.debug(logProperty, message, t);
		}
		// Unchecked throwables are rethrown as they are; any other cause is replaced by a
		// RuntimeException that carries only the message.
		if(t instanceof RuntimeException) throw (RuntimeException)t;		
		if(t instanceof Error) throw (Error)t;
		throw new RuntimeException(message);
	}
	
	public static void throwNoSuchMethodException(String message, String logProperty) throws NoSuchMethodException{
		if(Log.getDebug(logProperty)){
			Log.debug(logProperty, message, null);
		}
		throw new NoSuchMethodException(message);
	}
	
	public static void throwClassNotFoundException(String message, String logProperty) throws ClassNotFoundException{
		if(Log.getDebug(logProperty)){
			Log.debug(logProperty, message, null);
		}
		throw new ClassNotFoundException(message);
	}
	
	/**
	 * Cached class references for the class name lookups.
	 */
	static Class zoneUtilityClass; 
	
	static Class eventHandlerClass;
	
	static Class threadPoolManagerClass; 
	
	/**
	 * Loads the class with the given name, reporting a missing class as
	 * NoClassDefFoundError.
	 * @param className - the name of the class
	 * @return a reference to the class with the name passed to the method
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}		
	}
}
